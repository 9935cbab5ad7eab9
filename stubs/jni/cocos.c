/* Stand-in for the Cocos engine's native side of MyEditBoxHelper: each call is handed to
 * com.cocos.lib.CocosHelper.onGameCall, which records what reached the game. */
#include <jni.h>

static void reach(JNIEnv *env, const char *method, jstring flag, jstring text, jint v1, jint v2) {
    jclass helper = (*env)->FindClass(env, "com/cocos/lib/CocosHelper");
    jmethodID onGameCall = (*env)->GetStaticMethodID(env, helper, "onGameCall",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V");
    jstring name = (*env)->NewStringUTF(env, method);
    (*env)->CallStaticVoidMethod(env, helper, onGameCall, name, flag, text, v1, v2);
}

JNIEXPORT void JNICALL Java_com_cocos_lib_editbox_MyEditBoxHelper_onEditBoxHeightChangeNative(
        JNIEnv *env, jclass clazz, jstring flag, jint height, jint ceil) {
    reach(env, "onEditBoxHeightChangeNative", flag, NULL, height, ceil);
}

JNIEXPORT void JNICALL Java_com_cocos_lib_editbox_MyEditBoxHelper_onKeyboardCompleteNative(
        JNIEnv *env, jclass clazz, jstring flag, jstring text) {
    reach(env, "onKeyboardCompleteNative", flag, text, 0, 0);
}

JNIEXPORT void JNICALL Java_com_cocos_lib_editbox_MyEditBoxHelper_onKeyboardHeightChangedNative(
        JNIEnv *env, jclass clazz, jint height) {
    reach(env, "onKeyboardHeightChangedNative", NULL, NULL, height, 0);
}

JNIEXPORT void JNICALL Java_com_cocos_lib_editbox_MyEditBoxHelper_onKeyboardInputNative(
        JNIEnv *env, jclass clazz, jstring flag, jstring text) {
    reach(env, "onKeyboardInputNative", flag, text, 0, 0);
}
