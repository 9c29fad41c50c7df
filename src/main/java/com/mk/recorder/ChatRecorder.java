/*
 * Keeps at most one recording session in a static field and forwards Lua's start, stop, cancel and
 * callback-release calls to it; starting again first shuts down the previous session.
 */
package com.mk.recorder;

public class ChatRecorder {

    private static ChatRecorderImpl impl = null;

    public static void startRecord(String filePath, int nHandler) {
        if (null != impl) {
            // The handler is detached before stopping, so the old session's stop event reaches no
            // Lua function.
            impl.removeLuaHandler();
            impl.stopRecord();
            impl = null;
        }

        impl = new ChatRecorderImpl(filePath);
        impl.addLuaHandler(nHandler);
        impl.startRecord();
    }

    public static void stopRecord() {
        if (null != impl) {
            impl.stopRecord();

            impl  = null;
        }
    }

    public static void cancelRecord() {
        if (null != impl){
            impl.cancelRecord();

            impl = null;
        }
    }

    public static void removeLuaCallback() {
        if (null != impl){
            impl.removeLuaHandler();
        }
    }
}
