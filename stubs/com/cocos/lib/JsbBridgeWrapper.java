package com.cocos.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Cocos engine's script bridge: one listener per script event, a call that plays
 * the script sending an event, and the events sent to the script, printed one a line and kept.
 */
public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg) throws IOException;
    }

    private static final JsbBridgeWrapper instance = new JsbBridgeWrapper();
    private final Map<String, OnScriptEventListener> listeners = new HashMap<>();
    /** The events sent to the script, in order: {eventName, arg}. */
    public final List<String[]> sentEvents = new ArrayList<>();

    public static JsbBridgeWrapper getInstance() {
        return instance;
    }

    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        listeners.put(eventName, listener);
    }

    public void dispatchEventToScript(String eventName, String arg) {
        System.out.println(eventName + " " + arg);
        sentEvents.add(new String[]{eventName, arg});
    }

    /** Plays the script sending eventName with arg to its listener. */
    public void dispatchEventToNative(String eventName, String arg) throws IOException {
        OnScriptEventListener listener = listeners.get(eventName);
        if (listener != null) {
            listener.onScriptEvent(arg);
        }
    }

    /** The arg of the last event sent to the script under eventName, or null. */
    public String lastEvent(String eventName) {
        for (int i = sentEvents.size() - 1; i >= 0; i--) {
            if (sentEvents.get(i)[0].equals(eventName)) {
                return sentEvents.get(i)[1];
            }
        }
        return null;
    }
}
