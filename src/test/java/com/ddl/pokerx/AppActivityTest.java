/*
 * Checks that AppActivity registers itself as the current activity and puts a MyResizeLayout last
 * in its content view, and that permission and activity results reach the JsbBridge callback
 * registered under their request code.
 */
package com.ddl.pokerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.cocos.lib.MyResizeLayout;

import bridge.JsbBridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Each callback call is recorded as text, in arrival order.
     */
    private final List<String> answers = new ArrayList<>();

    private final JsbBridge.PermissionCallback callback = new JsbBridge.PermissionCallback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            answers.add(requestCode + " result " + resultCode);
        }

        @Override
        public void onPermissionResult(int requestCode, String result) {
            answers.add(requestCode + " " + result);
        }
    };

    @Test
    public void startPutsTheEditBoxLayerOverTheGame() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.getActivity());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof MyResizeLayout);
    }

    @Test
    public void resultsReachTheCallbackOfTheirRequestCode() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Only code 77 has a callback, so the result for 78 is expected to add nothing.
        JsbBridge.addPermissionCallback(77, callback);
        String[] permissions = {"a", "b"};
        int granted = PackageManager.PERMISSION_GRANTED;
        // All granted gives PERMISSION_GRANTED; one denial, or empty arrays, gives
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(77, permissions, new int[]{granted, granted});
        activity.onRequestPermissionsResult(77, permissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(77, new String[0], new int[0]);
        activity.onRequestPermissionsResult(78, permissions, new int[]{granted, granted});
        // An activity result with code 5 and null data reaches onActivityResult.
        activity.onActivityResult(77, 5, null);
        assertEquals(List.of("77 PERMISSION_GRANTED", "77 PERMISSION_DENIED", "77 PERMISSION_DENIED", "77 result 5"), answers);
    }
}
