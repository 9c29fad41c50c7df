/*
 * Shared test helpers. start builds AppActivity through its full startup, and lua drains the main
 * thread and returns every message logged under the Lua bridge's tag. awaitLua polls lua while
 * background work finishes, and reply extracts one handler's answer from those messages.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Plays Android's part for the tests: starts AppActivity and reads what reached Lua. */
public class Host {

    public static AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Runs what is posted to the main thread, then gives each bridge call, such as "call 7 text". */
    public static List<String> lua() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        // ShadowLog keeps every log of the test, so each call returns all bridge messages so far,
        // not only the new ones; that is why callers take the last match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits up to ten seconds for background work until a bridge call contains the text. */
    public static List<String> awaitLua(String text) throws InterruptedException {
        // 200 tries with 50 ms sleeps between them make up the ten seconds.
        for (int i = 0; i < 200; i++) {
            List<String> calls = lua();
            for (String call : calls) {
                if (call.contains(text)) return calls;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no Lua call with " + text + " in " + lua());
    }

    /** The text of the last call to that handler, or null. */
    public static String reply(List<String> calls, int handler) {
        // The trailing space keeps handler 5 from matching "call 51 ..."; for example, "call 7 2"
        // gives "2".
        String prefix = "call " + handler + " ", found = null;
        for (String call : calls) {
            if (call.startsWith(prefix)) found = call.substring(prefix.length());
        }
        return found;
    }
}
