/*
 * A FrameLayout that, while forced layout is enabled, schedules a fresh layout and redraw 41 ms
 * after each layout pass; that request causes another pass, so layout keeps repeating until the
 * flag is turned off.
 */
package com.cocos.lib;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MyResizeLayout extends FrameLayout
{
    private boolean mEnableForceDoLayout = false;

    /**
     * Handler() binds to the Looper of the thread that constructs the view.
     */
    private final Handler mHandler = new Handler();


    public MyResizeLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public MyResizeLayout(Context context) { super(context); }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        if (mEnableForceDoLayout)
        {// Do the final arrangement layout
            mHandler.postDelayed(() -> {
                requestLayout();
                invalidate();
            }, 41);
        }
    }


    public void setEnableForceDoLayout(boolean isEnable)
    {
        mEnableForceDoLayout = isEnable;
    }
}
