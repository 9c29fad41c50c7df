/*
 * Records microphone audio to an AMR-NB file and reports progress to a Lua function as JSON
 * strings whose eventName is start, update, stop, cancel, forbidRecord or checkVoicePermission.
 * startRecord configures and starts MediaRecorder, then launches a thread that polls the peak
 * amplitude while isRecording is true. stopRecord and cancelRecord release the recorder and clear
 * isRecording, which ends that thread; cancel also deletes the file. stopRecord, cancelRecord and
 * updateMicStatus are synchronized on the instance, so a poll never samples a recorder while it is
 * being released. Every event goes through invokeLuaCallback, which posts it to the GL thread only
 * while a handler is set.
 */
package com.mk.recorder;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRecorderImpl {

    private final String TAG = "MediaRecord";
    /**
     * Wall-clock milliseconds at a successful start; each dur value is a later time minus this.
     */
    private long startTime;
    private long endTime;
    private MediaRecorder mMediaRecorder;
    /**
     * -1 means no Lua function; invokeLuaCallback sends only when this is above zero.
     */
    private int nHandler = -1;
    /**
     * Written by the caller's thread and read in the polling loop, so volatile makes a stop
     * visible there.
     */
    private volatile boolean isRecording = false;
    /**
     * 60,000 ms, which is 60 seconds, passed to setMaxDuration.
     */
    public static final int MAX_LENGTH = 1000 * 60;
    /**
     * Starts at 0, so the first loop pass sends an update at once.
     */
    private long lastUpdateTime;

    /**
     * Spins while isRecording is true and sends an update whenever more than SPACE ms have passed
     * since the last one; with SPACE 100 that is about ten updates a second.
     */
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            while (isRecording) {
                if (System.currentTimeMillis() - lastUpdateTime > SPACE) {
                    updateMicStatus();
                    lastUpdateTime = System.currentTimeMillis();
                }
            }
        }
    };

    /**
     * Divisor for the amplitude; with 1, dB is simply 20·log10(amplitude).
     */
    private int BASE = 1;
    private int SPACE = 100;//间隔取样时间
    /**
     * The no-argument constructor keeps this path.
     */
    private String filePath = "/dev/null";

    /**
     *  录音实现类
     *
     */
    public ChatRecorderImpl() {

    }

    /**
     * An existing file at the path is deleted first; the absolute path is kept for the recorder
     * output, the playback check in stopRecord and the delete in cancelRecord.
     */
    public ChatRecorderImpl(String path) {
        File f = new File(path);
        if (f.isFile() && f.exists()) {
            f.delete();
        }
        filePath = f.getAbsolutePath();
    }

    /**
     * MediaRecorder needs this order: source, output format, encoder, output file, then prepare
     * and start, or it throws IllegalStateException. Any failure here releases the recorder and
     * reaches Lua as a forbidRecord event instead of an exception.
     */
    public void startRecord() {
        // A new recorder is made only when none is held; stop, cancel and the failure path below
        // all set it to null.
        if (null == mMediaRecorder) {
            mMediaRecorder = new MediaRecorder();
        }

        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.setMaxDuration(MAX_LENGTH);
            mMediaRecorder.prepare();

            mMediaRecorder.start();
            //记录开始录音的时间
            startTime = System.currentTimeMillis();
            // Set only after start() succeeds, so the polling thread below runs only on a started
            // recorder.
            isRecording = true;

            // A new thread each start; it ends by itself once isRecording becomes false.
            new Thread(mUpdateMicStatusTimer).start();
            Log.i("ACTION_START", "startTime" + startTime);

            try {
                JSONObject val = new JSONObject();
                val.put("eventName", "start");
                invokeLuaCallback(val);
            } catch (JSONException e) {
                Log.i(TAG, "startRecord json error!" + e.getMessage());
            }
        } catch (RuntimeException | IOException e) {
            Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
            // Releasing and nulling here makes a later stopRecord return 0 with no events and
            // cancelRecord skip the recorder.
            mMediaRecorder.release();
            mMediaRecorder = null;
            try {
                JSONObject val = new JSONObject();
                val.put("eventName", "forbidRecord");
                invokeLuaCallback(val);
            } catch (JSONException err) {
                Log.i(TAG, "startRecord json error!" + err.getMessage());
            }
        }
    }


    public synchronized void cancelRecord() {
        if (null != mMediaRecorder) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // Android throws when no audio arrived before stop; the recorder is released anyway.
                Log.i(TAG, "cancelRecord stop failed!" + e.getMessage());
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        // Ends the polling loop.
        isRecording = false;

        // The partial recording is removed, so a cancel leaves no file behind.
        File f = new File(filePath);
        if (f.isFile() && f.exists()) {
            f.delete();
        }

        endTime = System.currentTimeMillis();
        try {
            JSONObject val = new JSONObject();
            val.put("eventName", "cancel");
            val.put("dur", endTime - startTime);
            invokeLuaCallback(val);

        } catch (JSONException e) {
            Log.i(TAG, "stopRecord json error!" + e.getMessage());

        }
    }

    /**
     * Returns the duration in ms and sends it as dur; for example a start at 1000 and a stop at
     * 4500 give 3500. With no recorder held it returns 0 and sends nothing.
     */
    public synchronized long stopRecord() {
        if (mMediaRecorder == null){
            return 0;
        }
        endTime = System.currentTimeMillis();
        Log.i("ACTION_END", "endTime" + endTime);

        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // Android throws when no audio arrived before stop; the recorder is released anyway.
            Log.i(TAG, "stopRecord stop failed!" + e.getMessage());
        }
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        // A poll that runs after this waits for the lock, then finds mMediaRecorder null and does
        // nothing.
        isRecording = false;
        Log.i("ACTION_LENGTH", "Time" + (endTime - startTime));


        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // Opening the file as a player data source checks that something readable was written;
            // an IOException asks Lua to check the voice permission. The stop event is sent either
            // way, and the player is released.
            mediaPlayer.setDataSource(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                JSONObject val = new JSONObject();
                val.put("eventName", "checkVoicePermission");
                invokeLuaCallback(val);
            } catch (JSONException err) {
                Log.i(TAG, "stopRecord json error!" + err.getMessage());
            }
        } finally {
            mediaPlayer.release();
        }

        // The stop event follows the check whatever its outcome.
        try {
            JSONObject val = new JSONObject();
            val.put("eventName", "stop");
            val.put("dur", endTime - startTime);
            invokeLuaCallback(val);

        } catch (JSONException e) {
            Log.i(TAG, "stopRecord json error!" + e.getMessage());

        }

        return endTime - startTime;
    }

    /**
     * The JSON is serialized on the calling thread and the Lua call is posted to the GL thread;
     * the handler test happens when posting.
     */
    private void invokeLuaCallback(JSONObject args) {
        final String jsonStr = args.toString();
        if (nHandler > 0) {
            AppActivity.getCurrent().runOnGLThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                                                                   nHandler, jsonStr);
                                                       }
                                                   }

            );
        }
    }

    public void addLuaHandler(int nHandler) {
        this.nHandler = nHandler;
    }

    /**
     * The field is cleared before the release, so events raised afterwards are not sent.
     */
    public void removeLuaHandler() {
        int handler = this.nHandler;
        this.nHandler = -1;
        Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
    }

    /**
     * getMaxAmplitude gives the peak since its previous call, so each update covers about one
     * SPACE interval. For example a peak of 1000 gives 20·log10(1000) = 60 dB, and a peak of 0 or
     * 1 gives 0 dB. An IllegalStateException from the recorder is sent as forbidRecord.
     */
    private synchronized void updateMicStatus() {
        if (mMediaRecorder != null) {

            try {
                double ratio = (double) mMediaRecorder.getMaxAmplitude() / BASE;

                double db = 0;// 分贝
                if (ratio > 1) {
                    db = 20 * Math.log10(ratio);
                }

                try {
                    JSONObject val = new JSONObject();
                    val.put("eventName", "update");

                    val.put("db", db);
                    val.put("dur", System.currentTimeMillis() - startTime);
                    invokeLuaCallback(val);

                } catch (JSONException e) {
                    Log.i(TAG, "update json error!" + e.getMessage());
                }


            } catch (IllegalStateException e) {
                Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
                try {
                    JSONObject val = new JSONObject();
                    val.put("eventName", "forbidRecord");
                    invokeLuaCallback(val);
                } catch (JSONException err) {
                    Log.i(TAG, "startRecord json error!" + err.getMessage());
                }
            }
        }
    }
}
