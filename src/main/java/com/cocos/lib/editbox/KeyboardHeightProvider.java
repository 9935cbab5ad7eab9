/*
 * Measures the soft keyboard height by showing an invisible, zero-width, full-height popup whose
 * window resizes when the keyboard opens, then comparing its visible frame to the screen height.
 * The popup's view receives window insets, which are stored in mInsets and whose bottom value is
 * added to each measurement. A global layout listener on the popup view takes the measurement on
 * every layout and reports it to MyEditBoxHelper.gThis. start attaches the listener and shows the
 * popup; dismiss removes the listener before closing it.
 */
package com.cocos.lib.editbox;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.MyResizeLayout;

public class KeyboardHeightProvider extends PopupWindow implements OnApplyWindowInsetsListener {

    private final CocosActivity mActivity;
    private final View mDecorView;
    private final FrameLayout mPopupView;

    /**
     * All zero until the first inset dispatch, so earlier measurements add nothing for the bottom
     * inset.
     */
    private final Rect mInsets = new Rect(0, 0, 0, 0);

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public KeyboardHeightProvider(CocosActivity activity, final MyResizeLayout view)
    {
        super(activity);
        mActivity = activity;
        mDecorView = activity.getWindow().getDecorView();
        mPopupView = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPopupView.setLayoutParams(layoutParams);
        setContentView(mPopupView);

        mGlobalLayoutListener = () -> {
            final DisplayMetrics screenDisplayMetrics = mActivity.getResources().getDisplayMetrics();
            final int screenHeight = screenDisplayMetrics.heightPixels;

            final Rect rect = new Rect();
            mPopupView.getWindowVisibleDisplayFrame(rect);

            // Subtracting the visible frame height from the screen height gives the space the
            // keyboard took; for example, a 2000 px screen with a frame from top 0 to bottom 1200
            // and a bottom inset of 0 gives 800.
            int keyboardHeight = (screenHeight - (rect.bottom - rect.top)) + mInsets.bottom;

            MyEditBoxHelper.gThis.onKeyboardHeightChanged(keyboardHeight);
        };

        // ADJUST_RESIZE makes the popup window shrink above the keyboard, and that shrinking is
        // the change in the visible frame measured above.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Zero width means the popup covers no part of the screen, so it can't block touches, yet
        // it still spans the full height.
        setWidth(0);
        setHeight(FrameLayout.LayoutParams.MATCH_PARENT);

        setBackgroundDrawable(new ColorDrawable(0));

        ViewCompat.setOnApplyWindowInsetsListener(mPopupView, this);
    }

    @Override
    public void dismiss()
    {
        mPopupView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        super.dismiss();
    }

    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets)
    {
        DisplayCutoutCompat displayCutoutCompat = insets.getDisplayCutout();
        if (displayCutoutCompat != null)
        {
            mInsets.set(displayCutoutCompat.getSafeInsetLeft(),
                        displayCutoutCompat.getSafeInsetTop(),
                        displayCutoutCompat.getSafeInsetRight(),
                        displayCutoutCompat.getSafeInsetBottom());

        }
        else
        {
            mInsets.set(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
        }

        // On API 28 and later, the decor view's root insets overwrite whatever was set above, so
        // the cutout or popup insets only survive on older versions.
        if (mDecorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowInsets windowInsets = mDecorView.getRootWindowInsets();
            mInsets.set(windowInsets.getSystemWindowInsetLeft(),
                        windowInsets.getSystemWindowInsetTop(),
                        windowInsets.getSystemWindowInsetRight(),
                        windowInsets.getSystemWindowInsetBottom());
        }

        return insets;
    }

    public void start()
    {
        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        // Posting defers showAtLocation until the decor view's message queue runs, because a popup
        // can't be shown before its anchor window has a token.
        mDecorView.post(() -> showAtLocation(mDecorView, Gravity.NO_GRAVITY, 0, 0));
    }
}
