/*
 * Tests the native edit box helper through its private static native_ methods, called by
 * reflection, and checks the MyEditBoxView children added to the activity's box layer and the
 * callbacks queued for the game. setUp takes the layer from the content view and drains the calls
 * made during start. Each test then creates boxes by flag with JSON options and reads frames,
 * text, focus, keyboard state and the recorded game calls. calls() idles the main looper and waits
 * for the game thread before filtering CocosHelper.gameCalls, so callbacks passed through either
 * are counted.
 */
package com.cocos.lib.editbox;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.cocos.lib.CocosHelper;
import com.ddl.pokerx.AppActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditBoxTest {
    private static final String BOX = "\"boundingBox\":{\"x\":0,\"y\":0,\"width\":200,\"height\":20},\"openIm\":true";
    private AppActivity a;
    private ViewGroup layout;

    @Before
    public void setUp() throws Exception {
        a = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Index 1 of the content view is where the boxes are added; box() casts every child to
        // MyEditBoxView, so the layer must hold only boxes.
        layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(1);
        calls(""); // the start's keyboard height reports reach the game, and are forgotten
        // Cleared after the drain, so later calls() results hold only the test's own calls.
        CocosHelper.gameCalls.clear();
    }

    /** The engine's JNI call: the private static method, called on the UI thread (the test's). */
    private static Object jni(String name, Object... args) throws Exception {
        // Matches by name only, so overloads are not told apart; boxed values such as 5d are
        // unboxed by invoke for double parameters.
        for (Method m : MyEditBoxHelper.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // The receiver is null because the methods are static.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The calls of the given native method that reached the game. */
    private static String calls(String method) throws Exception {
        ShadowLooper.idleMainLooper();
        CocosHelper.waitForGameThread();
        List<List<Object>> l = new ArrayList<>();
        for (List<Object> call : CocosHelper.gameCalls) {
            // Each call is a list whose first element is the method name, then its arguments, as
            // in [onKeyboardInputNative, t1, hi!, 0, 0].
            if (call.get(0).equals(method)) {
                l.add(call);
            }
        }
        // Gives "[]" when no call of that method was made.
        return l.toString();
    }

    private MyEditBoxView box(String flag) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            MyEditBoxView v = (MyEditBoxView) layout.getChildAt(i);
            if (flag.equals(v.getFlag())) {
                return v;
            }
        }
        return null;
    }

    private static String frame(View v) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Reads as gravity, left margin, bottom margin, width and height; BOTTOM (80) | LEFT (3)
        // prints as 83.
        return p.gravity + " " + p.leftMargin + " " + p.bottomMargin + " " + p.width + " " + p.height;
    }

    private static void type(View v, String text) {
        // Commits text as a keyboard would, with the caret after it.
        v.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    @Test
    public void createShowsTheBoxAndOpensTheKeyboard() throws Exception {
        // With keyboardOffset 25, the bottom margin drops from y 100 to 75 and the height grows
        // from 40 to 65, keeping the top at 100 + 40 = 140.
        jni("native_create", "c1", "{\"keyboardOffset\":25,\"boundingBox\":{\"x\":10,\"y\":100,\"width\":200,"
                + "\"height\":40},\"fontSize\":20,\"text\":\"hi\",\"placeholder\":\"name\",\"inputType\":\"phone\","
                + "\"maxLength\":8,\"visible\":\"visible\",\"openIm\":true}");
        MyEditBoxView v = box("c1");
        // Bottom-left; the box reaches the keyboard offset lower, its top stays at 140.
        assertEquals((Gravity.BOTTOM | Gravity.LEFT) + " 10 75 200 65", frame(v));
        // The length cap is expected as the box's first input filter.
        assertEquals("hi name 20.0 8", v.getText() + " " + v.getHint() + " " + v.getTextSize() + " "
                + ((InputFilter.LengthFilter) v.getFilters()[0]).getMax());
        assertEquals(InputType.TYPE_CLASS_PHONE, v.getInputType());
        // openIm focuses the box, shows the soft keyboard, sets pan mode and marks c1 as the box
        // being edited.
        assertTrue(v.isFocused());
        assertTrue(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, a.getWindow().getAttributes().softInputMode);
        assertEquals("c1", jni("native_getFlagEditing"));

        // Creating the same flag again reuses the box: the layer keeps one child and only the text
        // changes.
        jni("native_create", "c1", "{\"text\":\"again\"}");
        assertEquals(1, layout.getChildCount());
        assertSame(v, box("c1"));
        assertEquals("again", v.getString());
    }

    @Test
    public void textPlaceholderFrameAndRemoveReachTheBox() throws Exception {
        // With isNativeBounds the frame takes x, y, width and height as given, so updateFrame(5,
        // 60, 100, 30) gives margins 5 and 60 and size 100 by 30.
        jni("native_create", "e1", "{\"isNativeBounds\":true}");
        MyEditBoxView v = box("e1");
        jni("native_setText", "e1", "abc");
        jni("native_setPlaceholder", "e1", "hint");
        jni("native_updateFrame", "e1", 5d, 60d, 100d, 30d);
        assertEquals("abc hint", v.getText() + " " + v.getHint());
        assertEquals((Gravity.BOTTOM | Gravity.LEFT) + " 5 60 100 30", frame(v));

        // After removal the box leaves the layer, and setText on its flag no longer reaches it.
        jni("native_remove", "e1");
        jni("native_setText", "e1", "gone");
        assertNull(v.getParent());
        assertEquals("abc", v.getString());
    }

    @Test
    public void refreshFocusesAndClosesTheBox() throws Exception {
        // Visible without openIm or requestFocus leaves the box unfocused.
        jni("native_create", "r1", "{\"visible\":\"visible\"}");
        MyEditBoxView v = box("r1");
        assertFalse(v.isFocused());
        jni("native_refresh", "r1", "{\"requestFocus\":true}");
        assertTrue(v.isFocused());
        assertEquals("r1", jni("native_getFlagEditing"));

        // closeIm moves focus back to the game surface, hides the box and clears the editing flag
        // to an empty string.
        jni("native_refresh", "r1", "{\"closeIm\":true}");
        assertTrue(a.getSurfaceView().isFocused());
        assertEquals(View.GONE, v.getVisibility());
        assertEquals("", jni("native_getFlagEditing"));
    }

    @Test
    public void typedTextReachesTheGameButRefreshedTextDoesNot() throws Exception {
        // Typing reports the whole text, hi!, while text set by refresh is not reported at all.
        jni("native_create", "t1", "{\"text\":\"hi\",\"openIm\":true}");
        type(box("t1"), "!");
        jni("native_refresh", "t1", "{\"text\":\"set\"}");
        assertEquals("[[onKeyboardInputNative, t1, hi!, 0, 0]]", calls("onKeyboardInputNative"));
    }

    @Test
    public void doneEndsEditingOfASingleLineBoxOnce() throws Exception {
        jni("native_create", "d1", "{\"text\":\"hi\",\"confirmType\":\"done\",\"openIm\":true}");
        MyEditBoxView v = box("d1");
        // Done on a single-line box reports completion once with its current text and drops its
        // focus.
        v.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[[onKeyboardCompleteNative, d1, hi, 0, 0]]", calls("onKeyboardCompleteNative"));
        assertFalse(v.isFocused());
        assertEquals("", jni("native_getFlagEditing"));
    }

    @Test
    public void outsideClickCompletesTheBoxBeingEdited() throws Exception {
        jni("native_create", "o1", "{\"text\":\"yo\",\"openIm\":true}");
        // With o1 being edited, an outside click reports its text yo as complete and hides the
        // box.
        MyEditBoxHelper.gThis.onOutsideClick("");
        assertEquals("[[onKeyboardCompleteNative, o1, yo, 0, 0]]", calls("onKeyboardCompleteNative"));
        assertEquals(View.GONE, box("o1").getVisibility());
    }

    /** Robolectric's fonts measure 0 px a line, so a box's lines are as high as their 30 px spacing. */
    private String growTo(String flag, String text) throws Exception {
        jni("native_create", flag, "{\"isMultiline\":true,\"inputType\":\"text\",\"maxHeightByLineCount\":3,"
                + "\"lineSpacing\":{\"add\":30,\"mult\":1},\"isNativeBounds\":true," + BOX + "}");
        MyEditBoxView v = box(flag);
        // Idled so the box is laid out before text is typed.
        ShadowLooper.idleMainLooper();
        type(v, text);
        // Done on a multiline box is expected to report no completion; the trailing [] checks
        // that.
        v.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        // The frame is set back to 20 high, yet the box keeps its grown height.
        jni("native_updateFrame", flag, 0d, 0d, 200d, 20d);
        return frame(v) + " " + calls("onEditBoxHeightChangeNative") + calls("onKeyboardCompleteNative");
    }

    @Test
    public void multilineBoxGrowsWithItsLines() throws Exception {
        // Two lines are expected to give 30 px, reported once as the new height for m1.
        assertEquals("83 0 0 200 30 [[onEditBoxHeightChangeNative, m1, null, 30, 0]][]", growTo("m1", "a\nb"));
    }

    @Test
    public void multilineGrowthStopsAtItsLineCap() throws Exception {
        // Five lines are cut to the cap of three: 60 px, twice the two-line height.
        assertEquals("83 0 0 200 60 [[onEditBoxHeightChangeNative, m2, null, 60, 0]][]", growTo("m2", "a\nb\nc\nd\ne"));
    }

    @Test
    public void keyboardHeightReachesTheGame() throws Exception {
        // Reads the helper's private keyboard height window from its instance gThis.
        Field f = MyEditBoxHelper.class.getDeclaredField("mKeyboardHeightWindow");
        f.setAccessible(true);
        DisplayMetrics screen = a.getResources().getDisplayMetrics();
        // The keyboard takes 300 px of the screen from the popup's visible frame.
        screen.heightPixels += 300;
        // The display metrics are restored in finally even when the check fails.
        try {
            ((KeyboardHeightProvider) f.get(MyEditBoxHelper.gThis)).getContentView().requestLayout();
            // The 300 px taken from the visible frame are reported as the keyboard height.
            assertEquals("[[onKeyboardHeightChangedNative, null, null, 300, 0]]", calls("onKeyboardHeightChangedNative"));
        } finally {
            screen.heightPixels -= 300;
        }
    }

    /** The layouts of the box layer in the next 500 ms. */
    private int layoutsIn500Ms() {
        // Held in an array so the lambda can increment it.
        int[] layouts = {0};
        ViewTreeObserver.OnGlobalLayoutListener count = () -> layouts[0]++;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(count);
        // Ten steps of 50 ms advance the looper clock 500 ms, running delayed posts between them.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, MILLISECONDS);
        }
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(count);
        return layouts[0];
    }

    @Test
    public void layoutIsForcedOnlyWhileABoxHasFocus() throws Exception {
        jni("native_create", "l1", "{" + BOX + "}");
        // While l1 has focus the layer is expected to be laid out again and again, more than 5
        // times in 500 ms.
        assertTrue(layoutsIn500Ms() > 5);
        jni("native_refresh", "l1", "{\"closeIm\":true}");
        // The first window after closing is discarded, as layouts already scheduled may still run
        // in it.
        layoutsIn500Ms();
        assertEquals(0, layoutsIn500Ms());
    }

    @Test
    public void alignmentsSetTheGravity() throws Exception {
        jni("native_create", "a1", "{}");
        MyEditBoxView v = box("a1");
        // Alignment 0, 2 and 1 are expected to give left and top, right and bottom, and center;
        // the mask drops other gravity bits.
        int[] align = {0, 2, 1};
        int[] expected = {Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.BOTTOM, Gravity.CENTER};
        for (int i = 0; i < 3; i++) {
            jni("native_refresh", "a1", "{\"horizontalAlign\":" + align[i] + ",\"verticalAlign\":" + align[i] + "}");
            assertEquals(expected[i], v.getGravity() & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK));
        }
    }

    @Test
    public void inputTypesMapToAndroidInputTypes() throws Exception {
        jni("native_create", "i1", "{}");
        MyEditBoxView v = box("i1");
        String[] json = {"\"inputType\":\"email\"", "\"inputType\":\"number\"", "\"inputType\":\"password\"",
                "\"inputType\":\"text\"", "\"inputType\":\"text\",\"isMultiline\":true", "\"inputType\":\"other\""};
        int text = InputType.TYPE_CLASS_TEXT;
        int[] expected = {text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                text | InputType.TYPE_TEXT_VARIATION_PASSWORD, text, text | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                text | InputType.TYPE_TEXT_FLAG_MULTI_LINE};
        // json[i] is the failure message, naming the case; "other" is expected to fall back to
        // multiline text.
        for (int i = 0; i < json.length; i++) {
            jni("native_refresh", "i1", "{" + json[i] + "}");
            assertEquals(json[i], expected[i], v.getInputType());
        }
    }

    @Test
    public void textCutByMaxLengthKeepsTheCaretInside() throws Exception {
        jni("native_create", "x1", "{\"text\":\"abcdef\"}");
        jni("native_refresh", "x1", "{\"maxLength\":3}");
        MyEditBoxView v = box("x1");
        // Text longer than maxLength 3 is cut to uvw with the caret at 3.
        jni("native_setText", "x1", "uvwxyz");
        assertEquals("uvw 3", v.getText() + " " + v.getSelectionStart());
        // Text set by refresh is cut the same way, and the caret stays at 3, inside the three
        // characters.
        jni("native_refresh", "x1", "{\"text\":\"abcdef\"}");
        assertEquals("abc 3", v.getText() + " " + v.getSelectionStart());
    }
}
