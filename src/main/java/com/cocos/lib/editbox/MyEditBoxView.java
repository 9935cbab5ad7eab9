/*
 * Implements one engine-driven edit box as an EditText whose look, input rules and frame all come
 * from JSON passed to refresh. setViewAttr walks the JSON keys, sets view properties or stores
 * scale, offset and line values, then applies font size, typeface and a bottom padding equal to
 * the keyboard offset. updateFrame places the view from the bottom-left of its FrameLayout parent
 * and, for multi-line boxes with a line limit, grows its height with the line count and reports
 * changes. Focus, editor-action and text-change events go back through MyEditBoxHelper.gThis, with
 * text set during refresh kept out of the input reports.
 */
package com.cocos.lib.editbox;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.cocos.lib.MyJsonReader;

import java.util.Iterator;

import org.json.JSONObject;

public class MyEditBoxView extends AppCompatEditText {
    private final String TAG = "MyEditBoxView";
    /**
     * Key under which the helper stores this view; sent with every event.
     */
    private String mFlag = null;
    private boolean mIsNativeBounds = false;
    private boolean mIsMultiLine = false;
    /**
     * True only while refresh applies JSON, so the text watcher skips changes made by setViewAttr.
     */
    private boolean mChangedTextProgrammatically = false;
    /**
     * Negative means unset, in which case getKeyboardOffset derives one from scale and pixel
     * ratio.
     */
    private double mKeyboardOffset = -1.0f;
    private int mMaxLength = -1;
    private float mLineSpacingMultiplier = 1.0f;
    private float mLineSpacingExtra = 0.0f;
    /**
     * Line limit for automatic height growth; 0 turns growth off.
     */
    private int mMaxHeightByLineCount = 0;
    /**
     * Height recorded by the first visible multi-line frame update; negative until then.
     */
    private double mOriginalHeight = -1.0d;
    private double mScaleX = 1.0f;
    private double mScaleY = 1.0f;
    private double mPixelRatio = 1.0f;

    public MyEditBoxView(@NonNull Context context) {
        super(context);
        this.setBackground(null);
        this.setPadding(0, 0, 0, 0);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setOnFocusChangeListener((v, hasFocus) -> {
            MyEditBoxHelper.gThis.onEditBoxFocusChange(this, hasFocus);
        });
        // Ends editing on any editor action of a single-line box; returning false lets the default
        // action run as well.
        this.setOnEditorActionListener((v, actionId, event) -> {
            if (!mIsMultiLine) {
                MyEditBoxHelper.gThis.onOutsideClick(mFlag);
            }
            return false;
        });
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reports each user change with the whole text; JSON-driven text is skipped by the
                // flag.
                if (!mChangedTextProgrammatically) {

                    MyEditBoxHelper.gThis.onKeyboardInput(mFlag, s.toString());
                }
            }
        });
    }

    /**
     * Changes style only when the JSON has isBold or isItalic; with neither flag true the current
     * typeface is recreated in normal style.
     */
    private void refreshTypeface(final JSONObject obj) {
        if (obj.has("isBold") || obj.has("isItalic")) {
            boolean isBold = MyJsonReader.getBoolean(obj, "isBold");
            boolean isItalic = MyJsonReader.getBoolean(obj, "isItalic");
            if (isBold && isItalic) {
                setTypeface(getTypeface(), Typeface.BOLD_ITALIC);
            } else if (isBold) {
                setTypeface(getTypeface(), Typeface.BOLD);
            } else if (isItalic) {
                setTypeface(getTypeface(), Typeface.ITALIC);
            } else {
                setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL));
            }
        }
    }

    /**
     * Maps the confirm type to an IME action, always without the full-screen extract UI; "default"
     * acts as "done" and an unknown name leaves the options as they are.
     */
    private void setConfirmType(String str) {
        switch (str) {
            case "default":
            case "done":
                setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            case "go":
                setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            case "next":
                setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            case "search":
                setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            case "send":
                setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                break;
            default:
        }
    }

    /**
     * Maps the input type name to Android flags; only "text" depends on the multi-line setting,
     * and an unknown name keeps the current type.
     */
    private void setInputType(String str, boolean isMultiLine) {
        switch (str) {
            case "email":
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "number":
                setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "password":
                setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                break;
            case "phone":
                setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "text":
                if (isMultiLine) {
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                } else {
                    setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;
            default:
        }
    }

    /**
     * 2 aligns right, 1 centres and any other value aligns left, clearing the other horizontal
     * bits first.
     */
    private void setTextHorizontalAlignment(int alignment) {
        int gravity = getGravity();
        if (alignment == 2) {
            gravity = (gravity & ~Gravity.LEFT) | Gravity.RIGHT;
        } else if (alignment == 1) {
            gravity = (gravity & ~Gravity.RIGHT & ~Gravity.LEFT) | Gravity.CENTER_HORIZONTAL;
        } else {
            gravity = (gravity & ~Gravity.RIGHT) | Gravity.LEFT;
        }
        setGravity(gravity);
    }

    /**
     * 0 aligns to the top, 2 to the bottom and any other value centres vertically.
     */
    private void setTextVerticalAlignment(int alignment) {
        int gravity = getGravity();
        if (alignment == 0) {
            gravity = (gravity & ~Gravity.BOTTOM) | Gravity.TOP;
        } else if (alignment == 2) {
            gravity = (gravity & ~Gravity.TOP) | Gravity.BOTTOM;
        } else {
            gravity = (gravity & ~Gravity.TOP & ~Gravity.BOTTOM) | Gravity.CENTER_VERTICAL;
        }
        setGravity(gravity);
    }

    /**
     * Returns the parsed JSON so the caller can read its focus and keyboard flags, or null when
     * the string does not parse, leaving the view untouched.
     */
    private JSONObject setViewAttr(String string) {
        JSONObject obj = MyJsonReader.getObject(string);
        if (obj == null) {
            return null;
        }

        // Read before the key loop so inputType and boundingBox see the new multi-line value
        // whatever order the keys come in.
        mIsMultiLine = MyJsonReader.getBoolean(obj, MyEditBoxCommon.fieldNameIsMultiline, mIsMultiLine);

        JSONObject child;
        int fontSize = -1;

        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            switch (key) {
                case MyEditBoxCommon.fieldNameBoundingBox:
                    child = MyJsonReader.getObject(obj, key);
                    // Runs inside the loop, so the frame uses the offset, scale and line values
                    // set so far, not any set by later keys.
                    updateFrame(
                            MyJsonReader.getDouble(child, "x"),
                            MyJsonReader.getDouble(child, "y"),
                            MyJsonReader.getDouble(child, "width"),
                            MyJsonReader.getDouble(child, "height")
                    );
                    break;
                case "confirmType":
                    setConfirmType(MyJsonReader.getString(obj, key));
                    break;
                case "fontColor":
                    setTextColor(MyJsonReader.getInt(obj, key));
                    break;
                case "fontSize":
                    // Held until after the loop so viewScaleX applies whatever the key order.
                    fontSize = MyJsonReader.getInt(obj, key);
                    break;
                case "inputType":
                    setInputType(MyJsonReader.getString(obj, key), mIsMultiLine);
                    break;
                case MyEditBoxCommon.fieldNameIsNativeBounds:
                    mIsNativeBounds = MyJsonReader.getBoolean(obj, key, mIsNativeBounds);
                    break;
                case MyEditBoxCommon.fieldNameKeyboardOffset:
                    mKeyboardOffset = MyJsonReader.getDouble(obj, key);
                    break;
                case "lineHeight":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setLineHeight((int) MyJsonReader.getDouble(obj, key));
                    }
                    break;
                case "lineSpacing":
                    child = MyJsonReader.getObject(obj, key);
                    mLineSpacingExtra = (float) MyJsonReader.getDouble(child, "add");
                    mLineSpacingMultiplier = (float) MyJsonReader.getDouble(child, "mult");
                    setLineSpacing(mLineSpacingExtra, mLineSpacingMultiplier);
                    break;
                case "horizontalAlign":
                    setTextHorizontalAlignment(MyJsonReader.getInt(obj, key));
                    break;
                case "maxLength":
                    mMaxLength = MyJsonReader.getInt(obj, key);
                    // Replaces any other input filters with a single length cap.
                    setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(mMaxLength)
                    });
                    break;
                case "maxHeightByLineCount":
                    mMaxHeightByLineCount = MyJsonReader.getInt(obj, key);
                    break;
                case "originalHeight":
                    mOriginalHeight = MyJsonReader.getDouble(obj, key);
                    break;
                case "pixelRatio":
                    mPixelRatio = MyJsonReader.getDouble(obj, key);
                    break;
                case "placeholder":
                    setHint(MyJsonReader.getString(obj, key));
                    break;
                case "placeholderColor":
                    setHintTextColor(MyJsonReader.getInt(obj, key));
                    break;
                case "text":
                    final String text = MyJsonReader.getString(obj, key);
                    setText(text);
                    // Puts the caret at the end of the new text, as cut by any maxLength filter.
                    setSelection(length());
                    break;
                case "verticalAlign":
                    setTextVerticalAlignment(MyJsonReader.getInt(obj, key));
                    break;
                case "viewScaleX":
                    mScaleX = MyJsonReader.getDouble(obj, key);
                    break;
                case "viewScaleY":
                    mScaleY = MyJsonReader.getDouble(obj, key);
                    break;
                case MyEditBoxCommon.fieldNameVisible:
                    setVisible(MyJsonReader.getString(obj, key));
                    break;
            }
        }

        // Font size is in pixels after scaling: 20 with viewScaleX 1.5 gives 30 px. Zero or unset
        // leaves the size alone.
        if (fontSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSize * mScaleX));
        }

        refreshTypeface(obj);

        // Bottom padding equals the keyboard offset, the band that updateFrame adds below the text
        // area.
        setPadding(
                getPaddingLeft(),
                getPaddingTop(),
                getPaddingRight(),
                (int) getKeyboardOffset()
        );

        return obj;
    }

    /**
     * Unknown values count as visible.
     */
    private void setVisible(String s) {
        switch (s) {
            case "invisible":
                setVisibility(View.INVISIBLE);
                break;
            case "gone":
                setVisibility(View.GONE);
                break;
            case "visible":
            default:
                setVisibility(View.VISIBLE);
                break;
        }
    }

    public String getFlag() {
        return mFlag;
    }

    public boolean getIsNativeBounds() {
        return mIsNativeBounds;
    }

    /**
     * Native-bounds boxes get no offset; an unset offset becomes 50 scaled by viewScaleY over
     * pixelRatio, so scaleY 2 and pixelRatio 4 give 25.
     */
    public double getKeyboardOffset() {
        if (mIsNativeBounds) {
            return 0.0f;
        }
        if (mKeyboardOffset < 0.0f) {
            return 50.0f * mScaleY / mPixelRatio;
        }
        return mKeyboardOffset;

    }

    public int getMaxLength() {
        return mMaxLength;
    }

    /**
     * Returns null when the view has no Editable.
     */
    public String getString() {
        Editable text = getText();
        if (text != null) {
            return text.toString();
        }
        return null;
    }

    /**
     * Applies JSON with text-change reports turned off, then turns them back on.
     */
    public JSONObject refresh(String str) {
        mChangedTextProgrammatically = true;
        JSONObject obj = setViewAttr(str);
        mChangedTextProgrammatically = false;
        return obj;
    }

    public void setFlag(String str) {
        mFlag = str;
    }

    /**
     * Needs FrameLayout params, so the view must already be in its FrameLayout. The box is
     * anchored bottom-left; bottomMargin drops by the keyboard offset and height grows by it, so
     * the offset band sits under the given rectangle.
     */
    public void updateFrame(double offsetX, double offsetY, double width, double height) {
        boolean measuredHeightChanged;
        boolean isOriginalHeight;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;

        // Only multi-line boxes with a line limit resize themselves; others take the given height
        // as is.
        if (mMaxHeightByLineCount > 0 && mIsMultiLine) {
            isOriginalHeight = mOriginalHeight > 0.0f;
            final boolean isVisible = getVisibility() == View.VISIBLE;
            // The first visible call records the given height as the original, but measures
            // against it only from the next call on.
            if (!isOriginalHeight && isVisible) {
                mOriginalHeight = height;
            }
            Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
            // One line's height is the font's ascent-to-descent span rounded up.
            final double lineHeight = Math.ceil(fontMetrics.descent - fontMetrics.ascent);
            double measuredHeight;
            if (isOriginalHeight) {
                measuredHeight = mOriginalHeight;
            } else {
                measuredHeight = height;
            }
            double oldMeasuredHeight;
            // params.height includes the keyboard offset once an original height exists, which is
            // why the comparison below adds the offset back in that case.
            if (isOriginalHeight) {
                oldMeasuredHeight = params.height;
            } else {
                oldMeasuredHeight = height;
            }
            // An empty layout counts as one line, and extra spacing applies only with more than
            // one line.
            int lineCount = getLineCount();
            float extra;
            if (lineCount <= 0) {
                lineCount = 1;
            }
            if (lineCount > 1) {
                extra = mLineSpacingExtra;
            } else {
                extra = 0f;
            }
            setLineSpacing(extra, mLineSpacingMultiplier);
            if (lineCount > 1) {
                // Grow with the line count, but no higher than mMaxHeightByLineCount lines
                double maxHeight = mMaxHeightByLineCount * lineHeight;
                if (mLineSpacingExtra > 0.0f) {
                    maxHeight += Math.ceil((double) (mMaxHeightByLineCount - 1) * mLineSpacingExtra);
                }
                final int maxHeightInt = (int) maxHeight;
                // Example: lineHeight 20, extra 4 and a limit of 3 give a cap of 60 + ceil(2 × 4)
                // = 68; two lines measure 40 + 4 = 44, five lines measure 116 and are clamped to
                // 68.
                measuredHeight = lineHeight * lineCount + (int) Math.ceil(mLineSpacingExtra * (lineCount - 1));
                if (measuredHeight > maxHeightInt) {
                    measuredHeight = maxHeightInt;
                }
            }

            params.leftMargin = (int) offsetX;
            params.bottomMargin = (int) (offsetY - getKeyboardOffset());
            params.width = (int) width;
            params.height = (int) (measuredHeight + getKeyboardOffset());

            setLayoutParams(params);
            // Change is judged against the previous height to within half a pixel; with no
            // original height yet, the old height and a single-line measured height are both the
            // given height, so nothing is reported.
            measuredHeightChanged = Math.abs(measuredHeight + (isOriginalHeight ? getKeyboardOffset() : 0.0f) - oldMeasuredHeight) > 0.5f;

            // Only visible boxes report, sending the full laid-out height including the offset,
            // plus the line height.
            if (measuredHeightChanged && isVisible) {
                MyEditBoxHelper.gThis.onEditBoxHeightChange(mFlag, params.height, (int) lineHeight);
            }
        } else {
            params.leftMargin = (int) offsetX;
            params.bottomMargin = (int) (offsetY - getKeyboardOffset());
            params.width = (int) width;
            params.height = (int) (height + getKeyboardOffset());
            setLayoutParams(params);
        }
    }
}
