package com.ddl.pokerx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (run by start.sh, not a test): starts AppActivity as Android does, under Robolectric,
 * and plays the game's script from standard input, one call a line: `EventName argument`. The
 * engine stand-in prints every event the app sends back to the script.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptConsole {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ScriptConsole.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String event = space < 0 ? line : line.substring(0, space);
            JsbBridgeWrapper.getInstance().dispatchEventToNative(event, space < 0 ? "" : line.substring(space + 1));
            shadowOf(Looper.getMainLooper()).idle();
            CocosHelper.waitForGameThread();
        }
        app.destroy();
    }
}
