/*
 * Drives ChatRecorder's start, stop and cancel under Robolectric and checks the events it reports
 * to Lua for each handler, as found in Host's "call <handler> <json>" strings. Shadow classes
 * replace single MediaRecorder methods with ones that throw, to reach the no-microphone and
 * empty-recording paths. ShadowMediaPlayer is told how to answer for the recording's path, so the
 * player opened on the file either prepares or fails.
 */
package com.mk.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.Host;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChatRecorderTest {
    private String path;

    @Before
    public void start() {
        Host.start();
        // Every test records to the same file in the app's cache directory.
        path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.amr").getAbsolutePath();
    }

    /** The last event of that name that the handler got. */
    private static JSONObject event(List<String> calls, int handler, String name) throws Exception {
        // Scanning continues after a match, so the last event of that name wins; null means the
        // handler got none.
        JSONObject found = null;
        for (String call : calls) {
            if (!call.startsWith("call " + handler + " ")) continue;
            // The event JSON starts at the first brace of the call string.
            JSONObject event = new JSONObject(call.substring(call.indexOf('{')));
            if (name.equals(event.getString("eventName"))) found = event;
        }
        return found;
    }

    /** Android's recorder without the microphone: setAudioSource throws. */
    @Implements(MediaRecorder.class)
    public static class NoMicRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void setAudioSource(int source) {
            throw new RuntimeException("setAudioSource failed");
        }
    }

    /** Android's recorder stopped before any audio arrived: stop throws. */
    @Implements(MediaRecorder.class)
    public static class NoAudioRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    public void recordsWithLevelUpdatesThenStops() throws Exception {
        // Registers the recording's path as playable media, so a player opened on it can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer shadow created, so the test can check the one opened on the
        // recording.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ChatRecorder.startRecord(path, 5);
        JSONObject update = event(Host.awaitLua("update"), 5, "update");
        assertTrue(update.has("db") && update.has("dur"));
        assertNotNull(event(Host.lua(), 5, "start"));
        ChatRecorder.stopRecord();
        List<String> calls = Host.lua();
        assertTrue(event(calls, 5, "stop").has("dur"));
        // A readable recording must not trigger the permission check.
        assertNull(event(calls, 5, "checkVoicePermission"));
        // The player opened on the recording has been released by the time stopRecord returns.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    @Config(shadows = NoMicRecorder.class)
    public void recorderWithoutMicIsForbidden() throws Exception {
        ChatRecorder.startRecord(path, 8);
        assertNotNull(event(Host.lua(), 8, "forbidRecord"));
    }

    @Test
    @Config(shadows = NoAudioRecorder.class)
    public void unreadableRecordingAsksForPermissionCheck() throws Exception {
        // The player can't open the file and stop throws, which is the case of a recording with no
        // audio.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("not a recording"));
        ChatRecorder.startRecord(path, 6);
        ChatRecorder.stopRecord();
        String calls = Host.lua().toString();
        // The check must be reported before the stop event. The list's text starts with a bracket,
        // so an index above 0 also means it was found.
        assertTrue(calls, calls.indexOf("checkVoicePermission") < calls.indexOf("\"stop\""));
        assertTrue(calls.indexOf("checkVoicePermission") > 0);
    }

    @Test
    public void cancelDeletesTheRecording() throws Exception {
        ChatRecorder.startRecord(path, 7);
        // createNewFile returning true shows no file was there yet; the file made here is what
        // cancelRecord must delete.
        assertTrue(new File(path).createNewFile());
        ChatRecorder.cancelRecord();
        assertTrue(event(Host.lua(), 7, "cancel").has("dur"));
        assertFalse(new File(path).exists());
    }
}
