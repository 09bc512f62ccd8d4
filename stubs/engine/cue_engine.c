/*
 * STAND-IN for the proprietary tone-detection engine, libCUEEngine.so, which is outside code that
 * can't be had. It exports the JNI functions that com.selrodor.engine.CUEEngine declares:
 * - setupJNI succeeds (0) for a non-empty API key and fails (-1) for an empty one;
 * - feedJNI accepts the recorded audio and detects nothing in it;
 * - transmitMessage hands the message straight to the same engine's receiverCallbackJNI, on the
 *   calling thread: this device hears what it sends. That is how a tone enters the app here;
 * - getConfig, getEngineDeviceId and getSoundBuf answer plain values; refresh does nothing.
 * Built by the Maven build with gcc into target/native/.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL
Java_com_selrodor_engine_CUEEngine_setupJNI(JNIEnv *env, jobject engine, jstring apiKey) {
    if (apiKey == NULL || (*env)->GetStringUTFLength(env, apiKey) == 0) {
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_selrodor_engine_CUEEngine_feedJNI(JNIEnv *env, jobject engine, jfloatArray data,
                                           jint length, jdouble sampleRate) {
    return 0;
}

JNIEXPORT void JNICALL
Java_com_selrodor_engine_CUEEngine_refresh(JNIEnv *env, jobject engine) {
}

JNIEXPORT jint JNICALL
Java_com_selrodor_engine_CUEEngine_transmitMessage(JNIEnv *env, jobject engine, jstring payload) {
    jclass type = (*env)->GetObjectClass(env, engine);
    jmethodID receive = (*env)->GetMethodID(env, type, "receiverCallbackJNI", "(Ljava/lang/String;)V");
    if (receive == NULL || payload == NULL) {
        return -1;
    }
    (*env)->CallVoidMethod(env, engine, receive, payload);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jstring JNICALL
Java_com_selrodor_engine_CUEEngine_getConfig(JNIEnv *env, jobject engine) {
    return (*env)->NewStringUTF(env, "{}");
}

JNIEXPORT jstring JNICALL
Java_com_selrodor_engine_CUEEngine_getEngineDeviceId(JNIEnv *env, jobject engine) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jshortArray JNICALL
Java_com_selrodor_engine_CUEEngine_getSoundBuf(JNIEnv *env, jobject engine, jint bufferSize,
                                               jint sampleRate) {
    /* Silence: NewShortArray's elements start at zero. */
    return (*env)->NewShortArray(env, bufferSize > 0 ? bufferSize : 0);
}
