/*
 * Stand-in for the phone's native HDMI library, libextdispjni.so: the four natives of
 * com.motorola.android.extdispservice.ExtDispServiceJni. There is no HDMI device here: a table of
 * int parameters, indexed by the service's HDMI_PARAM_* numbers, takes what is set and gives it
 * back. Setting the attach state (0) plays the cable: the output state (1) follows it, and the
 * registered service is told through ExtDispServiceJni.onStatusChanged(ref, 100, value, 0).
 */
#include <jni.h>

#define HDMI_PARAM_ATTACH_STATE 0
#define HDMI_PARAM_OUTPUT_STATE 1
#define HDMI_STATE_CHANGE 100

static jint params[84];
static jobject callback_ref;
static jclass callback_class;

JNIEXPORT void JNICALL
Java_com_motorola_android_extdispservice_ExtDispServiceJni_nativeUnregisterCallback(JNIEnv *env, jobject thiz)
{
    if (callback_ref != NULL) {
        (*env)->DeleteGlobalRef(env, callback_ref);
        (*env)->DeleteGlobalRef(env, callback_class);
        callback_ref = NULL;
        callback_class = NULL;
    }
}

JNIEXPORT jint JNICALL
Java_com_motorola_android_extdispservice_ExtDispServiceJni_nativeRegisterCallback(JNIEnv *env, jobject thiz,
        jobject service_ref)
{
    Java_com_motorola_android_extdispservice_ExtDispServiceJni_nativeUnregisterCallback(env, thiz);
    callback_ref = (*env)->NewGlobalRef(env, service_ref);
    callback_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_motorola_android_extdispservice_ExtDispServiceJni_nativeSetParameter(JNIEnv *env, jobject thiz,
        jint what, jint value)
{
    params[what] = value;
    if (what == HDMI_PARAM_ATTACH_STATE) {
        params[HDMI_PARAM_OUTPUT_STATE] = value;
        if (callback_ref != NULL) {
            jmethodID onStatusChanged = (*env)->GetStaticMethodID(env, callback_class, "onStatusChanged",
                    "(Ljava/lang/Object;III)V");
            (*env)->CallStaticVoidMethod(env, callback_class, onStatusChanged, callback_ref,
                    HDMI_STATE_CHANGE, value, 0);
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_motorola_android_extdispservice_ExtDispServiceJni_nativeGetParameter(JNIEnv *env, jobject thiz,
        jint what)
{
    return params[what];
}
