/*
 * Exercises RequestHelper's ranking and activity calls against StubServer on Robolectric. Each
 * request is given a Cb, which implements every callback interface the calls use and completes a
 * single future with the outcome. call() then blocks on that future. commit and ranking wrap the
 * two ranking endpoints, and ranking flattens the returned list into one string for comparison.
 * The tests cover room counting, score ordering and slicing, the no-network code, signature
 * refusal against plain HTTP statuses, and gzipped large bodies.
 */
package com.zenratra.rankinglist.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenratra.rankinglist.m.CommitCallBack;
import com.zenratra.rankinglist.m.FetchActivityCallBack;
import com.zenratra.rankinglist.m.FetchRankingCallBack;
import com.zenratra.rankinglist.m.JoinActivityCallBack;
import com.zenratra.rankinglist.t.SignTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import network.HttpResponse;
import network.ResponseCallback;
import network.SignedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import logging.Logger;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    /** Completes with "ok", the room id, "rooms/weight", the ranking list or the failure code. */
    static class Cb implements CommitCallBack, FetchActivityCallBack, FetchRankingCallBack, JoinActivityCallBack, ResponseCallback {
        /**
         * Only the first completion counts, because CompletableFuture.complete ignores later calls
         * on an already completed future.
         */
        final CompletableFuture<Object> result = new CompletableFuture<>();

        public void onSuccess() { result.complete("ok"); }
        public void onSuccess(String roomId) { result.complete(roomId); }
        public void onSuccess(int roomNums, int roomWeight) { result.complete(roomNums + "/" + roomWeight); }
        public void onSuccess(List<RankingInfo> list) { result.complete(list); }
        public void onFailed(int code, String msg) { result.complete(code); }
        public void onSuccess(HttpResponse response) { result.complete("ok"); }
        public void onFailure(HttpResponse response, int code, String msg) { result.complete(code); }
    }

    private static Object call(Consumer<Cb> request) throws Exception {
        Cb cb = new Cb();
        request.accept(cb);
        // If the callback never comes, get throws TimeoutException after 10 s, so the test fails
        // instead of hanging.
        return cb.result.get(10, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Runs before every test, so RequestHelper has the application context before any request
        // is made.
        RequestHelper.init(RuntimeEnvironment.getApplication());
    }

    private static Object commit(String ranking, String user, int score, String info) throws Exception {
        // The score list is sent as [score, 1], which is why the ranking strings show entries such
        // as [7, 1].
        return call(cb -> RequestHelper.commitRankingScore("bid", ranking, user, "us", Arrays.asList(score, 1), info, cb));
    }

    @SuppressWarnings("unchecked")
    private static String ranking(String ranking, int start, int end) throws Exception {
        StringBuilder s = new StringBuilder();
        for (RankingInfo info : (List<RankingInfo>) call(cb -> RequestHelper.fetchRanking("bid", ranking, "us", start, end, cb))) {
            // Each entry becomes the user id, the score list and the extends info, followed by a
            // space, e.g. "c[7, 1]x ".
            s.append(info.getUser_id()).append(info.getScores()).append(info.getExtends_info()).append(' ');
        }
        return s.toString();
    }

    @Test
    public void fetchActivityCountsRoomsAndWeight() throws Exception {
        call(cb -> RequestHelper.joinActivity("bid", "u1", "act-fetch", 3, 0, 1, "", "", 0, null, cb));
        call(cb -> RequestHelper.joinActivity("bid", "u2", "act-fetch", 4, 0, 1, "", "", 0, null, cb));
        // Joins with weights 3 and 4 to the same activity are expected to yield one room with
        // weight 7, which is 3 + 4.
        assertEquals("1/7", call(cb -> RequestHelper.fetchActivity("bid", "act-fetch", cb)));
    }

    @Test
    public void committedScoresAreRankedHighestFirstAndCutToStartEnd() throws Exception {
        assertEquals("ok", commit("r1", "a", 5, "x"));
        commit("r1", "b", 9, "x");
        commit("r1", "c", 7, "x");
        commit("r1", "d", 1, "x");
        // Sorted highest first, the scores are b 9, c 7, a 5 and d 1. Start 1 and end 2 keep c and
        // a, so the range is zero-based and inclusive.
        assertEquals("c[7, 1]x a[5, 1]x ", ranking("r1", 1, 2));
    }

    @Test
    public void noNetworkGives4000() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network on the shadowed ConnectivityManager is the no-network case,
        // expected through onFailed with 4000.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(4000, call(cb -> RequestHelper.fetchActivity("bid", "act", cb)));
    }

    @Test
    public void refusedSignatureGivesTheServersCodeAndOtherStatusesTheirOwn() throws Exception {
        byte[] body = {1, 2, 3};
        Map<String, String> header = new HashMap<>();
        header.put("x-ass-bid", "bid");
        header.put("x-ass-nid", "nid");
        header.put("x-ass-sn", "bad");
        // A header signature of "bad" is refused with the server's 4001. Once the signature is
        // SignTools.getMD5Byte of the body and the nid value, it passes, and the unknown path
        // gives plain 404.
        assertEquals(4001, call(cb -> SignedRequest.send("https://rank.example/v2/a/fetch", "2.0", null, false, header, body, cb)));
        header.put("x-ass-sn", SignTools.getMD5Byte(body, "nid"));
        assertEquals(404, call(cb -> SignedRequest.send("https://rank.example/none", "2.0", null, false, header, body, cb)));
    }

    @Test
    public void largeBodyIsGzippedAndStillUnderstood() throws Exception {
        // 5000 'x' characters, made by replacing the NUL characters of a fresh char array.
        String big = new String(new char[5000]).replace('\0', 'x');
        // Logging is on only around this commit, so the hasGzip line is captured under the YFSdk
        // tag and later tests stay quiet.
        Logger.setEnabled(true);
        assertEquals("ok", commit("r-big", "a", 1, big));
        Logger.setEnabled(false);
        assertTrue(ShadowLog.getLogsForTag("YFSdk").stream().anyMatch(item -> item.msg.equals("[commitRankingScore] hasGzip ")));
        // Reading back the full 5000-character extends info shows the gzipped body arrived intact;
        // the range 0 to 9 covers the single entry.
        assertEquals("a[1, 1]" + big + " ", ranking("r-big", 0, 9));
    }
}
