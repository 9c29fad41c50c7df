package com.mk.recorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChatRecorderTest {
    private String path;

    @Before
    public void start() {
        Host.start();
        path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.amr").getAbsolutePath();
    }

    /** The last event of that name that the handler got. */
    private static JSONObject event(List<String> calls, int handler, String name) throws Exception {
        JSONObject found = null;
        for (String call : calls) {
            if (!call.startsWith("call " + handler + " ")) continue;
            JSONObject event = new JSONObject(call.substring(call.indexOf('{')));
            if (name.equals(event.getString("eventName"))) found = event;
        }
        return found;
    }

    @Test
    public void recordsWithLevelUpdatesThenStops() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo());
        ChatRecorder.startRecord(path, 5);
        JSONObject update = event(Host.awaitLua("update"), 5, "update");
        assertTrue(update.has("db") && update.has("dur"));
        assertNotNull(event(Host.lua(), 5, "start"));
        ChatRecorder.stopRecord();
        List<String> calls = Host.lua();
        assertTrue(event(calls, 5, "stop").has("dur"));
        assertNull(event(calls, 5, "checkVoicePermission"));
    }

    @Test
    public void unreadableRecordingAsksForPermissionCheck() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("not a recording"));
        ChatRecorder.startRecord(path, 6);
        ChatRecorder.stopRecord();
        String calls = Host.lua().toString();
        assertTrue(calls, calls.indexOf("checkVoicePermission") < calls.indexOf("\"stop\""));
        assertTrue(calls.indexOf("checkVoicePermission") > 0);
    }

    @Test
    public void cancelDeletesTheRecording() throws Exception {
        ChatRecorder.startRecord(path, 7);
        assertTrue(new File(path).createNewFile());
        ChatRecorder.cancelRecord();
        assertTrue(event(Host.lua(), 7, "cancel").has("dur"));
        assertFalse(new File(path).exists());
    }
}
