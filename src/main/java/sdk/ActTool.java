/*
 * Connects the game's ranked-activity requests to the ranking-list agent. Each public method
 * parses a JSON string from the game, and a private helper makes the asynchronous agent call. The
 * agent's callback then reports back through CocosJsbBridge.backFunc on "joinEPAct", "commitEPAct"
 * or "fetchEPAct". A JSON string that lacks a field or has a wrong type is only logged, so the
 * game gets no reply on that channel. The agent is configured once in the constructor, which must
 * run before any request.
 */
package sdk;

import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.rankinglist.YFRankListAgent;
import com.zenratra.rankinglist.d.ActivtyRoomInfo;
import com.zenratra.rankinglist.m.FetchActivityRoomCallBack;
import com.zenratra.rankinglist.m.JoinActivityCallBack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动运营
 */
public class ActTool {
    private AppActivity activity;
    /**
     * Room id from the most recent successful join; the join callback writes it.
     */
    private String roomId;

    public ActTool(AppActivity app) {
        activity = app;
        Log.e("=ACT=", "ActTool初始化:");
        YFRankListAgent.setDebug(false);
        YFRankListAgent.setInLand(true);
        YFRankListAgent.setUser_geo("cn");
        YFRankListAgent.onApplicationCreate(app.getApplication());
        //设置排行榜BID
        String bid = "YOUR_RANKLIST_BID";
        YFRankListAgent.setRankListBid(bid);
    }

    private void submitScore(final String userId, final String activityId, final String roomId, int score, final String extendsInfo) {
        // The roomId parameter is sent, not the field, along with the fixed arguments "" and 1.
        // The game learns only SUCC or FAIL, not the returned room id.
        YFRankListAgent.commitActivityScore(userId, activityId, roomId, extendsInfo, "", score, 1, new JoinActivityCallBack() {
            @Override
            public void onFailed(int code, String msg) {
                Log.e("=ACT=", "commitActivityScore onFailed 提交活动失败！" + code + " msg:" + msg);
                CocosJsbBridge.backFunc("commitEPAct", AdState.FAIL.getValue());
            }

            @Override
            public void onSuccess(String room_id) {
                Log.e("=ACT=", userId + "commitActivityScore 提交活动榜信息成功" + room_id);
                CocosJsbBridge.backFunc("commitEPAct", AdState.SUCC.getValue());
            }
        });
    }

    private void fetchRoom(String activityId, String roomId) {
        YFRankListAgent.fetchActivityRoom(activityId, roomId, new FetchActivityRoomCallBack() {
            @Override
            public void onFailed(int code, String msg) {
                Log.e("=ACT=", "fetchActivityRoom onFailed code" + code + " msg:" + msg);
                CocosJsbBridge.backFunc("fetchEPAct", AdState.FAIL.getValue());
            }

            @Override
            public void onSuccess(List<ActivtyRoomInfo> list) {
                // Builds "user#info" pairs joined by "|". Entries (u1, a) and (u2, b) give
                // "|u1#a|u2#b", and substring(1) sends "u1#a|u2#b"; an empty list sends "".
                String strRank = "";
                for (ActivtyRoomInfo activtyRoomInfo : list) {
                    String user_id = activtyRoomInfo.getUser_id();
                    String extends_info = activtyRoomInfo.getExtends_info();
                    strRank += "|" + user_id + "#" + extends_info;
                    Log.e("=ACT=", "fetchActivityRoom 当前查询活动房间信息成功 user_id:" + user_id + " extends_info:" + extends_info);

                }
                // 去掉开头的"|"
                CocosJsbBridge.backFunc("fetchEPAct", strRank.isEmpty() ? "" : strRank.substring(1));
            }
        });
    }

    private void joinRoom(String userId, String activityId, int weight, long endTime) {
        Log.e("=ACT=", userId + "-joinActivity-添加活动信息获取加入的房间id: " + activityId);
        // weight and endTime come from the game unchanged; the other arguments are fixed.
        YFRankListAgent.joinActivity(userId, activityId, weight, endTime, 1, "", "extends_info_jion", 0, new JoinActivityCallBack() {
            @Override
            public void onFailed(int code, String msg) {
                Log.e("=ACT=", "joinActivity onFailed code" + code + " msg:" + msg);
                CocosJsbBridge.backFunc("joinEPAct", AdState.FAIL.getValue());
            }

            @Override
            public void onSuccess(String room_id) {
                Log.e("=ACT=", "joinActivity 用户加入活动成功，对应房间 room_id:" + room_id);
                roomId = room_id;
                // On success the reply is the room id itself, while a failure sends the FAIL state
                // value, so the game tells them apart by content.
                CocosJsbBridge.backFunc("joinEPAct", room_id);
            }
        });


    }


    public void commitActivity(String data) {

        Log.e("=ACT=", "收到来自ccc提交本玩家EP活动内容:" + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String user_id = jsonObject.getString("user_id");
            String activity_id = jsonObject.getString("activity_id");
            String room_id = jsonObject.getString("room_id");
            // A missing or non-numeric score throws JSONException, so nothing is submitted and
            // "commitEPAct" gets no reply.
            int score = jsonObject.getInt("score");
            String extends_info = jsonObject.getString("extends_info");
            submitScore(user_id, activity_id, room_id, score, extends_info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void queryActivity(String data) {
        Log.e("=ACT=", "收到来自ccc查询展示EP活动:" + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String activity_id = jsonObject.getString("activity_id");
            String room_id = jsonObject.getString("room_id");
            // room_id must be present in the JSON; a missing key skips the fetch entirely.
            fetchRoom(activity_id, room_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void joinActivity(String data) {
        Log.e("=ACT=", "收到来自ccc请求加入EP活动:" + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String user_id = jsonObject.getString("user_id");
            String activity_id = jsonObject.getString("activity_id");
            int weight = jsonObject.getInt("weight");
            // end_time is read as a long and passed straight through to joinRoom.
            long end_time = jsonObject.getLong("end_time");
            joinRoom(user_id, activity_id, weight, end_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
