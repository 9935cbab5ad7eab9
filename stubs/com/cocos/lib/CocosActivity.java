package com.cocos.lib;

import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

/**
 * Stand-in for the Cocos engine's activity: a frame holding the game's SurfaceView, and the
 * engine's native library (stubs/jni) loaded as the engine loads its own.
 */
public class CocosActivity extends ComponentActivity {
    static {
        System.loadLibrary("cocos");
    }

    /** The activity the engine runs in, as the engine keeps it. */
    static CocosActivity sActivity;
    protected FrameLayout mFrameLayout;
    private SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        mFrameLayout = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.setFocusable(true);
        mSurfaceView.setFocusableInTouchMode(true);
        mFrameLayout.addView(mSurfaceView);
        setContentView(mFrameLayout);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }
}
