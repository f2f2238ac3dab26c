/*
 * Calls ActTool's join, commit and query directly with relaxed JSON (unquoted keys, single quotes)
 * and reads its answers from the CocosJsbBridge log. reply polls that log every 100 ms for about
 * 10 s. It clears the whole log once a key is found, so each call must be awaited before the next
 * to keep the replies apart.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActToolTest {
    private ActTool act;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        act = new ActTool(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    /** Waits for the bridge's reply under key, then clears the log for the next call. */
    private static String reply(String key) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJsbBridge.TAG)) {
                if (item.msg.startsWith(key + "=")) {
                    ShadowLog.clear();
                    return item.msg.substring(key.length() + 1);
                }
            }
            Thread.sleep(100);
        }
        // Reached after 100 tries of 100 ms each, about 10 s.
        return null;
    }

    private String join(String user, String activity) throws InterruptedException {
        act.joinActivity("{user_id:'" + user + "',activity_id:'" + activity + "',weight:3,end_time:0}");
        return reply("joinEPAct");
    }

    @Test
    public void joinActivityRepliesTheRoomId() throws Exception {
        String room = join("u1", "act-join");
        assertNotEquals("-1", room);
        // A second user joining the same activity is expected to get the same room.
        assertEquals(room, join("u2", "act-join"));
    }

    @Test
    public void committedScoreAndExtendsInfoShowInTheRoomList() throws Exception {
        String room = join("u1", "act-room");
        join("u2", "act-room");
        act.commitActivity("{user_id:'u1',activity_id:'act-room',room_id:'" + room + "',score:10,extends_info:'lv9'}");
        assertEquals("9999", reply("commitEPAct"));
        act.queryActivity("{activity_id:'act-room',room_id:'" + room + "'}");
        // Entries read user#extends_info joined by |. u2, who committed nothing, shows
        // extends_info_jion.
        assertEquals("u1#lv9|u2#extends_info_jion", reply("fetchEPAct"));
    }
}
