package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zenratra.rankinglist.r.Rankinglist;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the activity and ranking server (rank.example, rank-cn.example), holding its data
 * in memory. A request body is XOR-ed with the x-ass-bid header's bytes (gzipped first when
 * content-encoding is gzip) and signed in x-ass-sn as the hex MD5 of the body as sent followed by
 * x-ass-nid; a bad signature is refused with X-Server-Ex and a JSON code and message. A reply is
 * the protobuf message XOR-ed the same way. A join without a room goes into the activity's last
 * room, or a new one when that holds ROOM_SIZE users; a join with a room sets the user's progress
 * and extends_info there. fetch gives the activity's room count and the total weight of its
 * users. A ranking is sorted by score, highest first, and cut to the places start..end (from 0,
 * both included).
 */
final class RankStub {
    static final int ROOM_SIZE = 50;
    static final int BAD_SIGN = 4001;

    /** One user in a room or a ranking. */
    private static final class Entry {
        String userId;
        String extendsInfo;
        int weight;
        List<Integer> scores = new ArrayList<>();
    }

    /** bid/activity -> room id -> user id -> entry, in join order. */
    private static final Map<String, LinkedHashMap<String, LinkedHashMap<String, Entry>>> activities = new HashMap<>();
    /** bid/ranking/geo -> user id -> entry. */
    private static final Map<String, Map<String, Entry>> rankings = new HashMap<>();

    private RankStub() {
    }

    static void install() {
        HttpHandler handler = RankStub::handle;
        StubServer.route("rank.example", handler);
        StubServer.route("rank-cn.example", handler);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String bid = exchange.getRequestHeaders().getFirst("x-ass-bid");
        String nid = exchange.getRequestHeaders().getFirst("x-ass-nid");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (bid == null || nid == null || !md5(body, nid).equals(exchange.getRequestHeaders().getFirst("x-ass-sn"))) {
            exchange.getResponseHeaders().set("X-Server-Ex", "1");
            StubServer.send(exchange, 200, ("{\"code\":" + BAD_SIGN + ",\"message\":\"bad signature\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = xor(body, bid);
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("content-encoding"))) {
            data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
        }
        byte[] reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/v2/a/join":
                reply = join(Rankinglist.JoinActivityReqV2.parseFrom(data)).toByteArray();
                break;
            case "/v2/a/fetchRoom":
                reply = fetchRoom(Rankinglist.FetchActivityRoomReq.parseFrom(data)).toByteArray();
                break;
            case "/v2/a/fetch":
                reply = fetch(Rankinglist.FetchActivityReq.parseFrom(data)).toByteArray();
                break;
            case "/v1/r/commit":
                commit(Rankinglist.RankingScoreCommitReq.parseFrom(data));
                reply = new byte[0];
                break;
            case "/v1/r/fetch":
                reply = fetchRanking(Rankinglist.FetchRankingReq.parseFrom(data)).toByteArray();
                break;
            default:
                StubServer.send(exchange, 404, new byte[0]);
                return;
        }
        StubServer.send(exchange, 200, xor(reply, bid));
    }

    private static Rankinglist.JoinActivityResp join(Rankinglist.JoinActivityReqV2 req) {
        LinkedHashMap<String, LinkedHashMap<String, Entry>> rooms =
                activities.computeIfAbsent(req.getBundleId() + "/" + req.getActivityId(), k -> new LinkedHashMap<>());
        String roomId = req.getRoomId();
        if (roomId.isEmpty()) {
            for (Map.Entry<String, LinkedHashMap<String, Entry>> room : rooms.entrySet()) {
                if (room.getValue().containsKey(req.getUserId())) {
                    roomId = room.getKey();
                }
            }
        }
        if (roomId.isEmpty()) {
            roomId = rooms.isEmpty() ? null : new ArrayList<>(rooms.keySet()).get(rooms.size() - 1);
            if (roomId == null || rooms.get(roomId).size() >= ROOM_SIZE) {
                roomId = req.getActivityId() + "-" + (rooms.size() + 1);
            }
        }
        Entry entry = rooms.computeIfAbsent(roomId, k -> new LinkedHashMap<>())
                .computeIfAbsent(req.getUserId(), k -> new Entry());
        entry.userId = req.getUserId();
        entry.extendsInfo = req.getExtendsInfo();
        if (req.getWeight() > 0) {
            entry.weight = req.getWeight();
        }
        if (req.getProgress() > 0) {
            entry.scores = List.of(req.getProgress());
        }
        return Rankinglist.JoinActivityResp.newBuilder().setRoomId(roomId).build();
    }

    private static Rankinglist.FetchActivityRoomResp fetchRoom(Rankinglist.FetchActivityRoomReq req) {
        Rankinglist.FetchActivityRoomResp.Builder resp = Rankinglist.FetchActivityRoomResp.newBuilder();
        Map<String, LinkedHashMap<String, Entry>> rooms = activities.getOrDefault(req.getBundleId() + "/" + req.getActivityId(), new LinkedHashMap<>());
        for (Entry entry : rooms.getOrDefault(req.getRoomId(), new LinkedHashMap<>()).values()) {
            resp.addActivityRoomInfo(Rankinglist.ActivityRoomInfo.newBuilder().setUserId(entry.userId).setExtendsInfo(entry.extendsInfo));
        }
        return resp.build();
    }

    private static Rankinglist.FetchActivityResp fetch(Rankinglist.FetchActivityReq req) {
        Map<String, LinkedHashMap<String, Entry>> rooms = activities.getOrDefault(req.getBundleId() + "/" + req.getActivityId(), new LinkedHashMap<>());
        int weight = 0;
        for (Map<String, Entry> room : rooms.values()) {
            for (Entry entry : room.values()) {
                weight += entry.weight;
            }
        }
        return Rankinglist.FetchActivityResp.newBuilder().setRoomNums(rooms.size()).setRoomWeight(weight).build();
    }

    private static void commit(Rankinglist.RankingScoreCommitReq req) {
        Entry entry = rankings.computeIfAbsent(req.getBundleId() + "/" + req.getRankingId() + "/" + req.getUserGeo(), k -> new HashMap<>())
                .computeIfAbsent(req.getUserId(), k -> new Entry());
        entry.userId = req.getUserId();
        entry.extendsInfo = req.getExtendsInfo();
        entry.scores = req.getScoreList();
    }

    private static Rankinglist.FetchRankingResp fetchRanking(Rankinglist.FetchRankingReq req) {
        List<Entry> list = new ArrayList<>(rankings.getOrDefault(req.getBundleId() + "/" + req.getRankingId() + "/" + req.getUserGeo(), new HashMap<>()).values());
        list.sort((a, b) -> {
            for (int i = 0; i < Math.min(a.scores.size(), b.scores.size()); i++) {
                if (!a.scores.get(i).equals(b.scores.get(i))) {
                    return Integer.compare(b.scores.get(i), a.scores.get(i));
                }
            }
            return Integer.compare(b.scores.size(), a.scores.size());
        });
        Rankinglist.FetchRankingResp.Builder resp = Rankinglist.FetchRankingResp.newBuilder();
        for (int i = Math.max(req.getStart(), 0); i <= req.getEnd() && i < list.size(); i++) {
            Entry entry = list.get(i);
            resp.addUserInfos(Rankinglist.RankInfo.newBuilder().setUserId(entry.userId).addAllScores(entry.scores).setExtendsInfo(entry.extendsInfo));
        }
        return resp.build();
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    private static String md5(byte[] body, String nid) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(body);
            md.update(nid.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
