package com.cocos.lib;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos engine's helper: a game thread that runs tasks in order, URL opening, and
 * a record of the calls that reached the game through the engine's native side (stubs/jni).
 */
public class CocosHelper {
    private static final ExecutorService gameThread = Executors.newSingleThreadExecutor();
    /** Each call that reached the game: its native method's name, then its arguments. */
    public static final List<List<Object>> gameCalls = new ArrayList<>();

    public static void runOnGameThreadAtForeground(Runnable runnable) {
        gameThread.execute(runnable);
    }

    /** Waits until every task queued so far on the game thread has run. */
    public static void waitForGameThread() throws Exception {
        gameThread.submit(() -> { }).get();
    }

    /** Called by the engine's native side for each call that reaches the game. */
    static void onGameCall(String method, String flag, String text, int value1, int value2) {
        synchronized (gameCalls) {
            gameCalls.add(Arrays.asList(method, flag, text, value1, value2));
        }
    }

    public static void openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (CocosActivity.sActivity != null) {
            CocosActivity.sActivity.startActivity(intent);
        }
    }
}
