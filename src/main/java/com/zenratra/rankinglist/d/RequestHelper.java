/*
 * Sends ranking and activity requests through static calls that all follow one pipeline. Each call
 * builds a Rankinglist protobuf request, serializes it, gzips it when GZIP.hasGzip says so, and
 * passes it through SignTools.simple_xor keyed by the bundle id. It then signs the result with a
 * fresh nid and posts it through SignedRequest with headers from createRequestHeader. Each
 * response body goes through simple_xor again, is parsed and is handed to the callback. The only
 * shared state is the Context stored by init, which every request passes to the network check.
 */
package com.zenratra.rankinglist.d;

import android.content.Context;

import com.zenratra.rankinglist.m.CommitCallBack;
import com.zenratra.rankinglist.m.FetchActivityCallBack;
import com.zenratra.rankinglist.m.FetchActivityRoomCallBack;
import com.zenratra.rankinglist.m.FetchRankingCallBack;
import com.zenratra.rankinglist.m.JoinActivityCallBack;
import com.zenratra.rankinglist.r.Rankinglist;
import com.zenratra.rankinglist.t.GZIP;
import com.zenratra.rankinglist.t.SignTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;
import util.NetworkUtils;
import app.util.HashUtil;
import app.util.StringUtils;

import network.SignedRequest;
import network.HttpResponse;
import network.ResponseCallback;

public class RequestHelper {

    /**
     * Application context set by init and read by every request's network check; it stays null
     * until init has run.
     */
    private static Context mContext;

    /**
     * Posts one user's score list for a ranking; the callback's onSuccess gets no data, because
     * the response body is only logged and never parsed.
     */
    public static void commitRankingScore(final String bundleId, final String rankingId, final String userId, final String userGeo, final List<Integer> scores,final String extendsInfo,
                                          final CommitCallBack callback) {
        Logger.info("[commitRankingScore] req=> bundle_id:" + bundleId + " ranking_id:" + rankingId + " user_id:" + userId + " user_geo:" + userGeo + " extends_info:" + extendsInfo + " score:" + scores);
        // With no network the method returns code 4000 before anything is built or sent; with a
        // null callback the call then does nothing at all.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            if (callback != null) {
                callback.onFailed(4000, "Network error ");
            }
            return;
        }

        // These builder calls sit outside any try block, so an exception thrown while filling the
        // request reaches the caller directly instead of the callback.
        Rankinglist.RankingScoreCommitReq.Builder builder = Rankinglist.RankingScoreCommitReq.newBuilder();
        builder.setBundleId(bundleId)
                .setRankingId(rankingId)
                .setUserId(userId)
                .setUserGeo(userGeo)
                .addAllScore(scores)
                .setExtendsInfo(extendsInfo);
        // Serialized once; requestContent may later be replaced by its compressed form before it
        // is xored.
        byte[] requestContent = builder.build().toByteArray();
        // Logging the raw bytes as UTF-8 is best-effort, and any exception here is swallowed so it
        // cannot stop the request.
        try {
            Logger.info(requestContent.length + "[commitRankingScore] http requestContet=> " + new String(requestContent, "utf-8"));
        } catch (Exception e) {
        }

        String urlAction = URLConfig.getRankingUrlAction(URLConfig.Action.COMMIT_RANKING_SCORE);
        Logger.info("[commitRankingScore] http url=> " + urlAction);

        try {
            // A new random nid is made for each request; it goes into the x-ass-nid header and is
            // also passed to getMD5Byte with the body.
            String nid = HashUtil.randomUuid();
            // Compression comes before simple_xor so that the bytes xored and signed are exactly
            // the bytes sent; the same izip flag later adds the content-encoding header, so both
            // must stay in step.
            boolean izip = GZIP.hasGzip(requestContent);
            if (izip) {
                requestContent = GZIP.compress(requestContent);
                Logger.info("[commitRankingScore] hasGzip ");
            } else {
                Logger.info("[commitRankingScore] not hasGzip ");
            }
            byte[] xorbody = SignTools.simple_xor(requestContent, bundleId);
            // The signature covers the xored body, not the serialized message, so changing xorbody
            // after this line would make the x-ass-sn header disagree with what is sent.
            String xkey = SignTools.getMD5Byte(xorbody, nid);
            Logger.info("[commitRankingScore] bid:" + bundleId + " nid:" + nid + " xor:" + xorbody + " sign:" + xkey + " 是否压缩:" + izip);

            Map<String, String> header = createRequestHeader(bundleId, nid, xkey, izip);
            // Results reach the caller only through this ResponseCallback; a transport failure
            // forwards the transport's own errorCode and message unchanged.
            SignedRequest.send(urlAction, URLConfig.getSignVersion(), null, false, header, xorbody, new ResponseCallback() {
                @Override
                public void onFailure(HttpResponse httpResponse, int errorCode, String errorMsg) {
                    Logger.info("[commitRankingScore] http onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                    if (callback != null) {
                        callback.onFailed(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(HttpResponse httpResponse) {
                    try {
                        // The response body goes through simple_xor with the same bundleId before
                        // use; here it is only logged, and an exception from that step or the
                        // UTF-8 decode becomes onFailed(401).
                        byte[] body = SignTools.simple_xor(httpResponse.body, bundleId);
                        Logger.info("[commitRankingScore] http response=> " + (new String(body, "utf-8")));
                        if(callback != null){
                            callback.onSuccess();
                        }
                    } catch (Exception e) {

                        Logger.error(e.getMessage());
                        if (callback != null) {
                            callback.onFailed(401, e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions from uuid creation, compression, xor, signing or sending and
            // reports them as 401, the same code used for response-handling errors, so the code
            // alone does not show which stage failed.
            Logger.error(e.getMessage());
            if (callback != null) {
                callback.onFailed(401, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds the signing headers every request carries, adding content-encoding gzip only when the
     * body was compressed; for example zip false gives a map of exactly three entries.
     */
    private static Map<String, String> createRequestHeader(String bid, String nid, String sign, boolean zip) {
        Map<String, String> header = new HashMap<>();
        header.put("x-ass-bid", bid);
        header.put("x-ass-nid", nid);
        header.put("x-ass-sn", sign);
        if (zip) {
            header.put("content-encoding", "gzip");
        }
        return header;
    }

    /**
     * Asks for one activity's settings and returns its room count and room weight from
     * FetchActivityResp, using the same compress, xor, sign and send steps as commitRankingScore.
     */
    public static void fetchActivity(final String bundleId, final String activityId, final FetchActivityCallBack callback) {
        Logger.info("[fetchActivity] req=> bundle_id:" + bundleId + " activity_id:" + activityId);
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            if (callback != null) {
                callback.onFailed(4000, "Network error ");
            }
            return;
        }

        Rankinglist.FetchActivityReq.Builder builder = Rankinglist.FetchActivityReq.newBuilder();
        builder.setBundleId(bundleId)
                .setActivityId(activityId);

        byte[] requestContent = builder.build().toByteArray();
        try {
            Logger.info(requestContent.length + "[fetchActivity] http requestContet=> " + new String(requestContent, "utf-8"));
        } catch (Exception e) {
        }

        // Activity calls use the activity base URL, while commit and fetchRanking use the ranking
        // base; URLConfig picks each base from the inland flag.
        String urlAction = URLConfig.getActivityUrlAction(URLConfig.Action.FETCH_ACTIVITY);
        Logger.info("[fetchActivity] http url=> " + urlAction);

        try {
            String nid = HashUtil.randomUuid();
            boolean izip = GZIP.hasGzip(requestContent);
            if (izip) {
                requestContent = GZIP.compress(requestContent);
                Logger.info("[fetchActivity] hasGzip ");
            } else {
                Logger.info("[fetchActivity] not hasGzip ");
            }
            byte[] xorbody = SignTools.simple_xor(requestContent, bundleId);
            String xkey = SignTools.getMD5Byte(xorbody, nid);
            Logger.info("[fetchActivity] bid:" + bundleId + " nid:" + nid + " xor:" + xorbody + " sign:" + xkey + " 是否压缩:" + izip);

            Map<String, String> header = createRequestHeader(bundleId, nid, xkey, izip);
            SignedRequest.send(urlAction, URLConfig.getSignVersion(), null, false, header, xorbody, new ResponseCallback() {
                @Override
                public void onFailure(HttpResponse httpResponse, int errorCode, String errorMsg) {
                    Logger.info("[fetchActivity] http onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                    if (callback != null) {
                        callback.onFailed(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(HttpResponse httpResponse) {
                    try {
                        byte[] body = SignTools.simple_xor(httpResponse.body, bundleId);
                        Logger.info("[fetchActivity] http response=> " + (new String(body, "utf-8")));
                        // A body that does not parse as FetchActivityResp throws here and is
                        // reported as onFailed(401) rather than as a transport failure.
                        Rankinglist.FetchActivityResp resp = Rankinglist.FetchActivityResp.parseFrom(body);
                        Logger.info("[fetchActivity] => RoomNums：" + resp.getRoomNums() + " RoomWeight:" + resp.getRoomWeight());
                        if(callback != null){
                            callback.onSuccess(resp.getRoomNums(),resp.getRoomWeight());
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                        if (callback != null) {
                            callback.onFailed(401, e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
            if (callback != null) {
                callback.onFailed(401, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Lists the entries of one activity room, converting each ActivityRoomInfo message into an
     * ActivtyRoomInfo that keeps only its user id and extends info.
     */
    public static void fetchActivityRoom(final String bundleId, final String activityId, final String roomId, final FetchActivityRoomCallBack callback) {
        Logger.info("[fetchActivityRoom] req=> bundle_id:" + bundleId + " activity_id:" + activityId + " room_id:" + roomId);
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            if (callback != null) {
                callback.onFailed(4000, "Network error ");
            }
            return;
        }

        Rankinglist.FetchActivityRoomReq.Builder builder = Rankinglist.FetchActivityRoomReq.newBuilder();
        builder.setBundleId(bundleId)
                             .setActivityId(activityId)
                             .setRoomId(roomId);
        byte[] requestContent = builder.build().toByteArray();
        try {
            Logger.info(requestContent.length + "[fetchActivityRoom] http requestContet=> " + new String(requestContent, "utf-8"));
        } catch (Exception e) {
        }

        String urlAction = URLConfig.getActivityUrlAction(URLConfig.Action.FETCH_ACTIVITY_ROOM);
        Logger.info("[fetchActivityRoom] http url=> " + urlAction);

        try {
            String nid = HashUtil.randomUuid();
            boolean izip = GZIP.hasGzip(requestContent);
            if (izip) {
                requestContent = GZIP.compress(requestContent);
                Logger.info("[fetchActivityRoom] hasGzip ");
            } else {
                Logger.info("[fetchActivityRoom] not hasGzip ");
            }
            byte[] xorbody = SignTools.simple_xor(requestContent, bundleId);
            String xkey = SignTools.getMD5Byte(xorbody, nid);
            Logger.info("[fetchActivityRoom] bid:" + bundleId + " nid:" + nid + " xor:" + xorbody + " sign:" + xkey + " 是否压缩:" + izip);

            Map<String, String> header = createRequestHeader(bundleId, nid, xkey, izip);
            SignedRequest.send(urlAction, URLConfig.getSignVersion(), null, false, header, xorbody, new ResponseCallback() {
                @Override
                public void onFailure(HttpResponse httpResponse, int errorCode, String errorMsg) {
                    Logger.info("[fetchActivityRoom] http onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                    if (callback != null) {
                        callback.onFailed(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(HttpResponse httpResponse) {
                    try {
                        byte[] body = SignTools.simple_xor(httpResponse.body, bundleId);
                        Logger.info("[fetchActivityRoom] http response=> " + (new String(body, "utf-8")));
                        Rankinglist.FetchActivityRoomResp resp = Rankinglist.FetchActivityRoomResp.parseFrom(body);
                        // Entries are copied in the order the response lists them.
                        List<Rankinglist.ActivityRoomInfo> listActivityRoomInfo = resp.getActivityRoomInfoList();
                        // A response with no entries produces an empty list passed to onSuccess,
                        // not a failure.
                        List <ActivtyRoomInfo> list = new ArrayList<>();
                        for(Rankinglist.ActivityRoomInfo activtyRoomInfo : listActivityRoomInfo){
                            ActivtyRoomInfo info = new ActivtyRoomInfo();
                            info.setExtends_info(activtyRoomInfo.getExtendsInfo());
                            info.setUser_id(activtyRoomInfo.getUserId());
                            Logger.info("[fetchActivityRoom] do each activtyRoomInfo=> Extends_info：" + info.getExtends_info() + " User_id:" + info.getUser_id() );
                            list.add(info);
                        }
                        if(callback != null){
                            callback.onSuccess(list);
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                        if (callback != null) {
                            callback.onFailed(401, e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
            if (callback != null) {
                callback.onFailed(401, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Fetches the ranking entries between start and end for one geo; start and end are sent as
     * given, and each RankInfo becomes a RankingInfo with its scores, user id and extends info.
     */
    public static void fetchRanking(final String bundleId, final String rankingId, final String userGeo, final int start, final int end, final FetchRankingCallBack callback) {
        Logger.info("[fetchRanking] req=> bundle_id:" + bundleId + " ranking_id:" + rankingId + " user_geo:" + userGeo + " start:" + start + " end:" + end);
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            if (callback != null) {
                callback.onFailed(4000, "Network error ");
            }
            return;
        }

        Rankinglist.FetchRankingReq.Builder builder = Rankinglist.FetchRankingReq.newBuilder();
        builder.setBundleId(bundleId)
                .setRankingId(rankingId)
                .setUserGeo(userGeo)
                .setStart(start).setEnd(end);
        byte[] requestContent = builder.build().toByteArray();
        try {
            Logger.info(requestContent.length + "[fetchRanking] http requestContet=> " + new String(requestContent, "utf-8"));
        } catch (Exception e) {
        }

        String urlAction = URLConfig.getRankingUrlAction(URLConfig.Action.FETCH_RANKING);
        Logger.info("[fetchRanking] http url=> " + urlAction);

        try {
            String nid = HashUtil.randomUuid();
            boolean izip = GZIP.hasGzip(requestContent);
            if (izip) {
                requestContent = GZIP.compress(requestContent);
                Logger.info("[fetchRanking] hasGzip ");
            } else {
                Logger.info("[fetchRanking] not hasGzip ");
            }
            byte[] xorbody = SignTools.simple_xor(requestContent, bundleId);
            String xkey = SignTools.getMD5Byte(xorbody, nid);
            Logger.info("[fetchRanking] bid:" + bundleId + " nid:" + nid + " xor:" + xorbody + " sign:" + xkey + " 是否压缩:" + izip);

            Map<String, String> header = createRequestHeader(bundleId, nid, xkey, izip);
            SignedRequest.send(urlAction, URLConfig.getSignVersion(), null, false, header, xorbody, new ResponseCallback() {
                @Override
                public void onFailure(HttpResponse httpResponse, int errorCode, String errorMsg) {
                    Logger.info("[fetchRanking] http onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                    if (callback != null) {
                        callback.onFailed(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(HttpResponse httpResponse) {
                    try {
                        byte[] body = SignTools.simple_xor(httpResponse.body, bundleId);
                        Logger.info("[fetchRanking] http response=> " + (new String(body, "utf-8")));
                        Rankinglist.FetchRankingResp resp = Rankinglist.FetchRankingResp.parseFrom(body);
                        // The response's user info list supplies the entries, one RankingInfo per
                        // element in the same order.
                        List<Rankinglist.RankInfo> listRankInfo = resp.getUserInfosList();
                        List <RankingInfo> list = new ArrayList<>();
                        for(Rankinglist.RankInfo rankInfo : listRankInfo){
                            RankingInfo info = new RankingInfo();
                            info.setExtends_info(rankInfo.getExtendsInfo());
                            info.setScores(rankInfo.getScoresList());
                            info.setUser_id(rankInfo.getUserId());
                            Logger.info("[fetchRanking] do each rankingInfo=> Extends_info：" + info.getExtends_info() + " Scores:" + info.getScores() + " User_id:" + info.getUser_id() );
                            list.add(info);
                        }
                        if(callback != null){
                            callback.onSuccess(list);
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                        if (callback != null) {
                            callback.onFailed(401, e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
            if (callback != null) {
                callback.onFailed(401, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Stores the application context rather than the one passed in, so keeping it in a static
     * field does not hold on to a shorter-lived context; a null context throws a RuntimeException
     * immediately.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new RuntimeException("Context is null!");
        }
        mContext = context.getApplicationContext();
    }

    /**
     * Joins a user to an activity with the V2 request and hands the room id from JoinActivityResp
     * to onSuccess.
     */
    public static void joinActivity(final String bundleId,final String userId, final String activityId, final int weight,final long end_time,final int active,final String tag,final String extendsInfo,final int progress,final String roomId,final JoinActivityCallBack callback) {
        Logger.info("[joinActivity] req=> bundle_id:" + bundleId + " activity_id:" + activityId + " user_id:" + userId + " weight:" + weight + " end_time:" + end_time + " active:" + active + " tag:" + tag + " extends_info:" + extendsInfo + " progress:" + progress + " room_id:" + roomId);
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            if (callback != null) {
                callback.onFailed(4000, "Network error ");
            }
            return;
        }

        Rankinglist.JoinActivityReqV2.Builder builder = Rankinglist.JoinActivityReqV2.newBuilder();
        // bundleId, userId, activityId, weight, tag, active and extendsInfo are always set; the
        // remaining fields depend on the checks below.
        builder.setBundleId(bundleId)
                .setUserId(userId)
                .setActivityId(activityId)
                .setWeight(weight)
                .setTag(tag)
                .setActive(active)
                .setExtendsInfo(extendsInfo);
        // Optional fields are sent only when meaningful: end_time and progress only when positive,
        // roomId only when StringUtils.isEmpty reports false; for example end_time 0 and progress
        // -1 leave both unset, while progress 3 is sent.
        if(end_time  > 0 ) {
            builder.setEndTime(end_time);
            Logger.info("builder.setEndTime:" + end_time);
        }
        if(progress > 0) {
            builder.setProgress(progress);
        }
        if(!StringUtils.isEmpty(roomId)) {
            builder.setRoomId(roomId);
        }
        byte[] requestContent = builder.build().toByteArray();
        try {
            Logger.info(requestContent.length + "[joinActivity] http requestContet=> " + new String(requestContent, "utf-8"));
        } catch (Exception e) {
        }

        // Joining uses the activity base with the v2 join path.
        String urlAction = URLConfig.getActivityUrlAction(URLConfig.Action.JOIN_ACTIVITY);
        Logger.info("[joinActivity] http url=> " + urlAction);

        try {
            String nid = HashUtil.randomUuid();
            boolean izip = GZIP.hasGzip(requestContent);
            if (izip) {
                requestContent = GZIP.compress(requestContent);
                Logger.info("[joinActivity] hasGzip ");
            } else {
                Logger.info("[joinActivity] not hasGzip ");
            }
            byte[] xorbody = SignTools.simple_xor(requestContent, bundleId);
            String xkey = SignTools.getMD5Byte(xorbody, nid);
            Logger.info("[joinActivity] bid:" + bundleId + " nid:" + nid + " xor:" + xorbody + " sign:" + xkey + " 是否压缩:" + izip);

            Map<String, String> header = createRequestHeader(bundleId, nid, xkey, izip);
            SignedRequest.send(urlAction, URLConfig.getSignVersion(), null, false, header, xorbody, new ResponseCallback() {
                @Override
                public void onFailure(HttpResponse httpResponse, int errorCode, String errorMsg) {
                    Logger.info("[joinActivity] http onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMsg);
                    if (callback != null) {
                        callback.onFailed(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(HttpResponse httpResponse) {
                    try {
                        byte[] body = SignTools.simple_xor(httpResponse.body, bundleId);
                        Logger.info("[joinActivity] http response=> " + (new String(body, "utf-8")));
                        // The room id is read from the parsed response; a body that fails to parse
                        // is reported as onFailed(401).
                        Rankinglist.JoinActivityResp resp = Rankinglist.JoinActivityResp.parseFrom(body);
                        Logger.info("[joinActivity] => RoomId：" + resp.getRoomId());
                        if(callback != null){
                            callback.onSuccess(resp.getRoomId());
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                        if (callback != null) {
                            callback.onFailed(401, e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
            if (callback != null) {
                callback.onFailed(401, e.getLocalizedMessage());
            }
        }
    }
}
