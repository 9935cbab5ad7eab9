/*
 * The static field holds the last created instance, so static helpers can reach a context.
 * onCreate lays the edit box layer over the game surface, registers the native modules, then
 * handles the launch intent. Later intents come through onNewIntent with the flag set to true.
 * Permission and activity results are passed on to JsbBridge, which routes them to the callback
 * for their request code.
 */
package com.ddl.pokerx;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.MyResizeLayout;
import com.cocos.lib.editbox.MyEditBoxHelper;

import app.album.FilePicker;
import app.album.NativeFunc;
import app.album.PayBridge;
import app.login.FacebookLogin;
import app.login.GoogleLogin;

import bridge.JsbBridge;

/**
 * The game's activity: puts the edit box layer over the game surface and registers every native
 * module with the script bridge.
 */
public class AppActivity extends CocosActivity {
    /**
     * Null until the first onCreate; until then MediaFileUtils.getCacheDir and getCachePath return
     * null.
     */
    private static AppActivity activity = null;

    public static AppActivity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the registrations and the launch intent below, so code reached from them can
        // already find this instance.
        activity = this;

        MyResizeLayout layout = new MyResizeLayout(this);
        addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The helper is given the layout to work in; no reference to it is kept here.
        new MyEditBoxHelper(this, layout);

        // The result launchers are registered here, before the activity starts.
        FilePicker.registerHandlers();
        NativeFunc.registerScriptListeners();
        PayBridge.init();
        FacebookLogin.register();
        GoogleLogin.register();
        // The flag is false for the intent that created the activity; onNewIntent passes true for
        // later intents.
        NativeFunc.handleLaunchIntent(getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NativeFunc.handleLaunchIntent(intent, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array reports denied; otherwise every entry must be granted, so {0, -1}
        // is reported as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        JsbBridge.onPermissionResult(requestCode, granted ? "PERMISSION_GRANTED" : "PERMISSION_DENIED");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JsbBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // PayBridge's connection is ended before the activity's own teardown.
        PayBridge.endConnection();
        super.onDestroy();
    }
}
