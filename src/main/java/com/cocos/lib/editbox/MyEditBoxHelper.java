/*
 * Keeps one native edit box per string flag on top of the game layout and drives it from the
 * engine. Each native_ entry point posts work to the UI thread, where the flag is looked up in a
 * shared map and the view is created, refreshed with JSON, edited or removed. Refreshing a visible
 * box that asks for focus or the keyboard makes it the only shown box, records its flag as the one
 * being edited and opens the keyboard. Keyboard, input, height and completion events go back to
 * native code on the game thread. The constructor must run first, since every static entry point
 * goes through gThis and mActivity.
 */
package com.cocos.lib.editbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.MyJsonReader;
import com.cocos.lib.MyResizeLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyEditBoxHelper {
    @SuppressLint("StaticFieldLeak")
    public static MyEditBoxHelper gThis = null;
    /**
     * Edit boxes by flag, shared by all instances and changed on the UI thread through the posted
     * entry points.
     */
    final private static Map<String, MyEditBoxView> mEditBoxMap = new HashMap<>();
    private static CocosActivity mActivity = null;
    /**
     * Flag of the box currently being edited, or null when none; set by _cancelOtherEditBoxFocus
     * and cleared by closeIm and onOutsideClick.
     */
    private static String mFlag = null;
    final private KeyboardHeightProvider mKeyboardHeightWindow;
    final private MyResizeLayout mLayout;

    public MyEditBoxHelper(CocosActivity activity, MyResizeLayout layout) {
        gThis = this;
        mActivity = activity;
        mLayout = layout;
        mKeyboardHeightWindow = new KeyboardHeightProvider(mActivity, mLayout);
        mKeyboardHeightWindow.start();
    }

    /**
     * Records flag as the editing box and hides every other box with GONE; a null or empty flag
     * hides them all, which is how closeIm ends editing. Exceptions from the loop are swallowed.
     */
    private void _cancelOtherEditBoxFocus(String flag) {
        mFlag = flag;
        try {
            for (MyEditBoxView entry : mEditBoxMap.values()) {
                if (TextUtils.isEmpty(flag) || !flag.equals(entry.getFlag())) {
                    entry.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the JSON to the view, then acts on its requests only if it ends up visible: a
     * request to focus or open the keyboard hides the other boxes, picks the soft input mode and
     * shows the keyboard, and a close request hides it. With both open and close set, the keyboard
     * is opened then closed.
     */
    private void _tryToRefresh(MyEditBoxView view, String json) {
        JSONObject refresh = view.refresh(json);
        if (view.getVisibility() == View.VISIBLE) {
            if (MyJsonReader.getBoolean(refresh, MyEditBoxCommon.fieldNameRequestFocus, false)
                    || MyJsonReader.getBoolean(refresh, MyEditBoxCommon.fieldNameOpenIm, false)) {
                _cancelOtherEditBoxFocus(view.getFlag());
                // Native-bounds boxes keep the window still; other boxes let the window pan so the
                // focused box stays above the keyboard.
                if (view.getIsNativeBounds()) {
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                } else {
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                openIm(view);
            }
            if (MyJsonReader.getBoolean(refresh, MyEditBoxCommon.fieldNameCloseIm, false)) {
                closeIm();
            }
        }
    }

    /**
     * Reuses the box already under this flag, so a repeated create only refreshes it; a new box is
     * attached to the layout before the refresh, because the frame update it may trigger needs
     * FrameLayout params.
     */
    private void create(final String flag, final String json) {
        MyEditBoxView view = mEditBoxMap.get(flag);
        if (view == null) {
            view = new MyEditBoxView(mActivity);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            mLayout.addView(view, params);
            mEditBoxMap.put(flag, view);
            view.setFlag(flag);
        }
        _tryToRefresh(view, json);
    }

    private static void native_create(final String flag, final String json) {
        mActivity.runOnUiThread(() -> gThis.create(flag, json));
    }

    /**
     * Runs on the caller's thread, not posted to the UI thread; returns an empty string when
     * nothing is being edited.
     */
    private static String native_getFlagEditing() {
        return gThis.getFlagEditing();
    }

    private static void native_refresh(final String flag, final String json) {

        mActivity.runOnUiThread(() -> gThis.refresh(flag, json));
    }

    private static void native_remove(final String flag) {
        mActivity.runOnUiThread(() -> gThis.remove(flag));
    }

    private static void native_setPlaceholder(final String flag, final String text) {
        mActivity.runOnUiThread(() -> gThis.setPlaceholder(flag, text));
    }

    private static void native_setText(final String flag, final String text) {
        mActivity.runOnUiThread(() -> gThis.setText(flag, text));
    }

    private static void native_updateFrame(final String flag, final double x, final double y, final double width, final double height) {
        mActivity.runOnUiThread(() -> gThis.updateFrame(flag, x, y, width, height));
    }

    private static native void onEditBoxHeightChangeNative(String flag, int height, int lineHeight);

    private static native void onKeyboardCompleteNative(String flag, String text);

    private static native void onKeyboardHeightChangedNative(int height);

    private static native void onKeyboardInputNative(String flag, String text);

    private void refresh(String flag, String json) {
        MyEditBoxView view = mEditBoxMap.get(flag);
        if (view != null) {
            _tryToRefresh(view, json);
        }
    }

    /**
     * Detaches the view and drops its flag; an unknown flag does nothing.
     */
    private void remove(final String flag) {
        MyEditBoxView view;
        try {
            view = mEditBoxMap.get(flag);
            if (view != null) {
                mLayout.removeView(view);
                mEditBoxMap.remove(flag);
            }
        } catch (Exception ignored) {
        }
    }

    private void setPlaceholder(String flag, String text) {
        MyEditBoxView view = mEditBoxMap.get(flag);
        if (view != null) {
            view.setHint(text);
        }
    }

    /**
     * Only replaces text that differs, or when either side is empty, and keeps the caret where it
     * was, clamped to the new length and to maxLength, since the length filter may cut the text.
     * Example: caret 7 with text "abcdefgh" and maxLength 5 stays 7 against length 8, then clamps
     * to 5.
     */
    private void setText(String flag, String text) {
        MyEditBoxView view = mEditBoxMap.get(flag);
        if (view != null) {
            try {
                final String oldText = view.getString();
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(oldText) || !text.equals(oldText)) {
                    int selection = view.getSelectionStart();
                    view.setText(text);
                    if (selection > text.length()) {
                        selection = text.length();
                    }
                    final int maxLength = view.getMaxLength();
                    if (maxLength > 0) {
                        if (selection > maxLength) {
                            selection = maxLength;
                        }
                    }
                    view.setSelection(selection);
                }
            } catch (Exception ignored) {

            }
        }
    }

    private void updateFrame(String flag, double x, double y, double width, double height) {

        MyEditBoxView view = mEditBoxMap.get(flag);
        if (view != null)
            view.updateFrame(x, y, width, height);
    }

    /**
     * Hides the keyboard for whichever view holds focus, hands focus back to the game surface,
     * then hides every box and clears the editing flag.
     */
    public void closeIm() {
        try {
            View focusView = mActivity.getCurrentFocus();
            if (focusView != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
            mActivity.getSurfaceView().requestFocus();
        } catch (Exception ignored) {
        }
        _cancelOtherEditBoxFocus(null);
    }

    public String getFlagEditing() {
        if (mFlag == null) {
            return "";
        }
        return mFlag;
    }

    /**
     * Force layout in the resize layout is on only while a box has focus; when the box being
     * edited loses focus, editing ends as if the user clicked outside it.
     */
    public void onEditBoxFocusChange(MyEditBoxView view, boolean hasFocus) {
        if (hasFocus) {
            mLayout.setEnableForceDoLayout(true);
        } else {
            mLayout.setEnableForceDoLayout(false);
            if (!TextUtils.isEmpty(mFlag)) {
                if (mFlag.equals(view.getFlag())) {
                    onOutsideClick(mFlag);
                }
            }
        }
    }

    /**
     * These four on* methods forward view and keyboard events to native code on the game thread.
     */
    public void onEditBoxHeightChange(String flag, int height, int lineHeight) {
        CocosHelper.runOnGameThreadAtForeground(() -> onEditBoxHeightChangeNative(flag, height, lineHeight));
    }

    public void onKeyboardComplete(String flag, String text) {
        CocosHelper.runOnGameThreadAtForeground(() -> onKeyboardCompleteNative(flag, text));
    }

    public void onKeyboardHeightChanged(int height) {
        CocosHelper.runOnGameThreadAtForeground(() -> onKeyboardHeightChangedNative(height));
    }

    public void onKeyboardInput(String flag, String text) {
        CocosHelper.runOnGameThreadAtForeground(() -> onKeyboardInputNative(flag, text));
    }

    /**
     * An empty flag means the box currently being edited. Its text is read before closeIm hides
     * the boxes, and completion is reported with that text, which stays null if the flag has no
     * box.
     */
    public void onOutsideClick(String flag) {
        if (TextUtils.isEmpty(flag)) {
            flag = mFlag;
        }
        String text = null;
        if (!TextUtils.isEmpty(flag)) {
            MyEditBoxView view = mEditBoxMap.get(flag);
            if (view != null) {
                text = view.getString();
            }
        }
        // Editing ends here, so the focus loss closeIm causes does not report completion again.
        mFlag = null;
        closeIm();
        if (!TextUtils.isEmpty(flag)) {
            gThis.onKeyboardComplete(flag, text);
        }
    }

    public void openIm(View view) {
        try {
            view.requestFocus();
            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {
        }
    }
}
