/*
 * Checks that FlurrySDK.call, which takes a JSON command, starts a Flurry session only once a key
 * is given and records each form of logEvent. Commands take effect when Host.lua drains the main
 * thread, so each batch is followed by Host.lua before any check. Events are read back from the
 * frames written under the app's files directory. There, names, parameter keys and values are
 * Base64-encoded, so every expectation is encoded with b64 before it is compared.
 */
package externals.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FlurrySDKTest {
    /**
     * NO_WRAP leaves no line break in the encoding, so the result can be searched for verbatim
     * inside the frame text.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /** The event as Flurry recorded it in the frames that it streams to the app's files. */
    private static JSONObject recorded(AppActivity activity, String name) throws Exception {
        // The key includes both quotes around the encoded name, so "boss" finds only the event
        // whose whole encoded name is b64("boss").
        String key = "\"fl.event.name\":\"" + b64(name) + "\"";
        File dir = new File(activity.getFilesDir(), ".fstreaming");
        // Polls up to 100 times, sleeping 100 ms after each miss, so a name is given about ten
        // seconds to show up before the test fails.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            if (!dir.exists()) continue;
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                // Concatenates every regular file under the folder in walk order, so an event is
                // found whichever file holds it.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) frames.write(Files.readAllBytes(file));
            }
            // ISO-8859-1 maps each byte to exactly one char, so no byte in the frames can fail to
            // decode.
            String text = frames.toString("ISO-8859-1");
            // Backs up from the first occurrence of the key to the nearest '{' before it and
            // parses one JSON value from there. This relies on no nested object opening between
            // the event's start and its name field.
            if (text.contains(key)) return (JSONObject) new JSONTokener(text.substring(text.lastIndexOf('{', text.indexOf(key)))).nextValue();
        }
        throw new AssertionError(name + " not recorded");
    }

    @Test
    public void startsSessionAndLogsEveryForm() throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        AppActivity activity = Host.start();
        // Sent without a key, so the session must stay inactive.
        FlurrySDK.call("{\"func\":\"startSession\"}");
        Host.lua();
        assertFalse(FlurryAgent.isSessionActive());
        FlurrySDK.call("{\"func\":\"startSession\",\"key\":\"ABCDEFGHIJKLMNOPQRST\"}");
        Host.lua();
        assertTrue(FlurryAgent.isSessionActive());
        // A repeated start with the same key; entry 3 under the FlurrySDK tag must then report the
        // active session, so the earlier calls must log exactly three lines.
        FlurrySDK.call("{\"func\":\"startSession\",\"key\":\"ABCDEFGHIJKLMNOPQRST\"}");
        Host.lua();
        assertEquals("Flurry activeSessionExists", ShadowLog.getLogsForTag("FlurrySDK").get(3).msg);

        FlurrySDK.call("{\"func\":\"logEvent\",\"event\":\"level_up\",\"data\":{\"level\":3}}");
        FlurrySDK.call("{\"func\":\"logEvent\",\"event\":\"boss\",\"timed\":true}");
        FlurrySDK.call("{\"func\":\"logEvent\",\"event\":\"quest\",\"timed\":true,\"data\":{\"won\":true}}");
        FlurrySDK.call("{\"func\":\"logEvent\",\"event\":\"menu\"}");
        FlurrySDK.call("{\"func\":\"logEvent\",\"data\":{}}");
        Host.lua();
        JSONObject levelUp = recorded(activity, "level_up"), boss = recorded(activity, "boss"), quest = recorded(activity, "quest");
        // Parameter keys and values are both stored encoded, and the number 3 is recorded as the
        // string "3".
        assertEquals(b64("3"), levelUp.getJSONObject("fl.event.user.parameters").getString(b64("level")));
        assertFalse(levelUp.getBoolean("fl.event.timed"));
        assertTrue(boss.getBoolean("fl.event.timed"));
        assertTrue(quest.getBoolean("fl.event.timed"));
        assertEquals(b64("true"), quest.getJSONObject("fl.event.user.parameters").getString(b64("won")));
        // An event sent without data is still recorded, with an empty parameter object.
        assertEquals(0, recorded(activity, "menu").getJSONObject("fl.event.user.parameters").length());
    }
}
