package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

import jsbridge.SdkBridge;
import stubserver.StubServer;

/**
 * The game's start, in place of the engine: under Robolectric, with the stand-in servers in the
 * same JVM, it creates and starts AppActivity as Android would, then reads lines "method arg..."
 * from standard input and calls SdkBridge's static method of that name, as the script's reflection
 * calls do (the last argument takes the rest of the line). After each line it runs the main
 * looper's work for a while and prints each backFunc reply.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private int printed;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(GameStart.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer.start();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        settle();
        System.out.println("ready: type \"method arg...\" lines, e.g. trackPoint level_start {\"level\":1}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                call(controller.get(), line.trim());
                settle();
            }
        }
        controller.pause().stop().destroy();
    }

    private void call(Activity activity, String line) {
        String name = line.split(" ", 2)[0];
        for (Method method : SdkBridge.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            String[] words = line.split(" ", types.length + 1);
            Object[] values = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    if (Activity.class.isAssignableFrom(types[i])) {
                        values[i] = activity;
                    } else {
                        String word = i + 1 < words.length ? words[i + 1] : "";
                        values[i] = types[i] == int.class ? Integer.valueOf(word) : word;
                    }
                }
                method.invoke(null, values);
            } catch (Exception e) {
                System.out.println("! " + name + ": " + (e.getCause() != null ? e.getCause() : e));
            }
            return;
        }
        System.out.println("! no SdkBridge method " + name);
    }

    /** Runs the main looper's work for three seconds, printing the replies as they come. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> replies = ShadowLog.getLogsForTag(CocosJsbBridge.TAG);
            for (; printed < replies.size(); printed++) {
                System.out.println("backFunc " + replies.get(printed).msg);
            }
            Thread.sleep(100);
        }
    }
}
