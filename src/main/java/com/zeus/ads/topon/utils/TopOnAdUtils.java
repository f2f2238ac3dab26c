/*
 * Static helpers for the TopOn adapters. getSceneId maps an app scene name to a TopOn scene id,
 * using the topon_scene.json asset read on every call. getNetWorkName turns a numeric network firm
 * id into a short label that the show and click events record.
 */
package com.zeus.ads.topon.utils;

import android.text.TextUtils;

import com.zeus.ads.api.plugin.AdType;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.log.api.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopOnAdUtils {

    private static final String TAG = TopOnAdUtils.class.getName();

    /**
     * Expects top-level objects rewardPos, intersPos and intersVideoPos, each with a posId and a
     * scenes array of {yunbuSceneId, toponSceneId}. Example: VIDEO, posId "p1", scene "s1" and
     * rewardPos {"posId":"p1","scenes":[{"yunbuSceneId":"s1","toponSceneId":"t9"}]} return "t9".
     * It returns "" when the asset is empty, the type is not one of the three, posIds differ, no
     * scene matches or parsing fails. SPLASH is not among the three types, so it takes the last
     * branch.
     */
    public static String getSceneId(AdType adType, String posId, String adScene) {
        String scenes = ZeusSDK.getInstance().parseAssetsFile("topon_scene.json");
        LogUtils.d(TAG, "[getSceneId] scenes config = " + scenes);
        if (TextUtils.isEmpty(scenes)) {
            return "";
        }
        try {
            // getJSONObject and getString throw JSONException on a missing key; the catch below
            // turns that into "".
            JSONObject obj = new JSONObject(scenes);
            if (adType == AdType.VIDEO) {
                JSONObject rewardPos = obj.getJSONObject("rewardPos");

                // The lookup applies only when the config's posId equals the caller's, so one
                // config serves one placement per ad type.
                String cachePosId = rewardPos.getString("posId");
                LogUtils.d(TAG, "video cachePosId = " + cachePosId);
                if (!TextUtils.isEmpty(cachePosId) && cachePosId.equals(posId)) {
                    JSONArray rewardScenes = rewardPos.getJSONArray("scenes");
                    if (rewardScenes != null && rewardScenes.length() > 0) {
                        // Scans in array order and returns the first match; later entries with the
                        // same yunbuSceneId are never reached.
                        for (int i = 0; i < rewardScenes.length(); i++) {
                            if (adScene.equals(rewardScenes.getJSONObject(i).getString("yunbuSceneId"))) {
                                return rewardScenes.getJSONObject(i).getString("toponSceneId");
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "[getSceneId] no scenes");
                    }
                } else {
                    LogUtils.d(TAG, "[getSceneId] posId error,posId = " + posId + "; cachePosId = " + cachePosId);
                }
            } else if (adType == AdType.INTERSTITIAL) {
                // Same lookup as the VIDEO branch, reading intersPos.
                JSONObject intersPos = obj.getJSONObject("intersPos");

                String cachePosId = intersPos.getString("posId");
                LogUtils.d(TAG, "inters cachePosId = " + cachePosId);
                if (!TextUtils.isEmpty(cachePosId) && cachePosId.equals(posId)) {
                    JSONArray intersScenes = intersPos.getJSONArray("scenes");
                    if (intersScenes != null && intersScenes.length() > 0) {
                        for (int i = 0; i < intersScenes.length(); i++) {
                            if (adScene.equals(intersScenes.getJSONObject(i).getString("yunbuSceneId"))) {
                                return intersScenes.getJSONObject(i).getString("toponSceneId");
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "[getSceneId] no scenes");
                    }
                } else {
                    LogUtils.d(TAG, "[getSceneId] posId error,posId = " + posId + "; cachePosId = " + cachePosId);
                }
            } else if (adType == AdType.FULLSCREEN_VIDEO) {
                // Same lookup again, reading intersVideoPos.
                JSONObject intersVideoPos = obj.getJSONObject("intersVideoPos");

                String cachePosId = intersVideoPos.getString("posId");
                LogUtils.d(TAG, "intersVideo cachePosId = " + cachePosId);
                if (!TextUtils.isEmpty(cachePosId) && cachePosId.equals(posId)) {
                    JSONArray intersVideoScenes = intersVideoPos.getJSONArray("scenes");
                    if (intersVideoScenes != null && intersVideoScenes.length() > 0) {
                        for (int i = 0; i < intersVideoScenes.length(); i++) {
                            if (adScene.equals(intersVideoScenes.getJSONObject(i).getString("yunbuSceneId"))) {
                                return intersVideoScenes.getJSONObject(i).getString("toponSceneId");
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "[getSceneId] no scenes");
                    }
                } else {
                    LogUtils.d(TAG, "[getSceneId] posId error,posId = " + posId + "; cachePosId = " + cachePosId);
                }
            } else {
                // Unsupported types are logged and fall through to the empty result.
                LogUtils.d(TAG, "[getSceneId]not support ad type :" + adType.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Known ids map to fixed labels; any other id produces a label carrying the raw number, for
     * example 999 gives "unknown-NetworkFirmId-999".
     */
    public static String getNetWorkName(int platId) {
        String platName = "";
        switch (platId) {
            case 15:
                platName = "csj";
                break;
            case 22:
                platName = "baidu";
                break;
            case 8:
                platName = "ylh";
                break;
            // Two ids share one label here and at the TapADN case.
            case 101409:
            case 46:
                platName = "gromore";
                break;
            case 13:
                platName = "vungle";
                break;
            case 17:
                platName = "oneway";
                break;
            case 28:
                platName = "ks";
                break;
            case 6:
                platName = "mintegral";
                break;
            case 100705:
            case 69:
                platName = "TapADN";
                break;
            case 66:
                platName = "TopOnAdx";
                break;
            case 29:
                platName = "sigmob";
                break;
            case 51:
                platName = "klein";
                break;
            default:
                platName = "unknown" + "-NetworkFirmId-" + platId;
                break;
        }
        return platName;
    }

}
