/*
 * Stand-in for the app's missing native library "native-lib" (libnative-lib.so).
 *
 * The real library is not part of this project. This file gives NativeConfig this machine's
 * settings, read from environment variables on every call:
 *   SOLVAVO_API_BASE_URL    API base URL, e.g. http://127.0.0.1:8080/
 *   SOLVAVO_REVERB_APP_KEY  Reverb (Pusher protocol) app key
 *   SOLVAVO_REVERB_HOST     Reverb host
 *   SOLVAVO_REVERB_PORT     Reverb port
 *   SOLVAVO_REVERB_SCHEME   ws or wss
 *   SOLVAVO_REVERB_TLS      true or false
 * An unset string setting gives "", and an unset port or TLS setting throws, so that NativeConfig
 * keeps its own fallback for it.
 *
 * support() and callLogs() hold hidden, encoded endpoints in the real library; this stand-in has
 * none and returns "" for them.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char *setting(const char *name) {
    const char *value = getenv(name);
    return value != NULL ? value : "";
}

static jstring string_setting(JNIEnv *env, const char *name) {
    return (*env)->NewStringUTF(env, setting(name));
}

static void throw_unset(JNIEnv *env, const char *name) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    char message[128];
    strcpy(message, name);
    strcat(message, " is not set to a valid value");
    (*env)->ThrowNew(env, type, message);
}

JNIEXPORT jstring JNICALL
Java_com_solvavo_solvavo_config_NativeConfig_getApiBaseUrl(JNIEnv *env, jclass type) {
    return string_setting(env, "SOLVAVO_API_BASE_URL");
}

JNIEXPORT jstring JNICALL
Java_com_solvavo_solvavo_config_NativeConfig_getReverbAppKey(JNIEnv *env, jclass type) {
    return string_setting(env, "SOLVAVO_REVERB_APP_KEY");
}

JNIEXPORT jstring JNICALL
Java_com_solvavo_solvavo_config_NativeConfig_getReverbHost(JNIEnv *env, jclass type) {
    return string_setting(env, "SOLVAVO_REVERB_HOST");
}

JNIEXPORT jint JNICALL
Java_com_solvavo_solvavo_config_NativeConfig_getReverbPort(JNIEnv *env, jclass type) {
    const char *value = setting("SOLVAVO_REVERB_PORT");
    char *end;
    long port = strtol(value, &end, 10);
    if (*value == '\0' || *end != '\0' || port <= 0 || port > 65535) {
        throw_unset(env, "SOLVAVO_REVERB_PORT");
        return 0;
    }
    return (jint) port;
}

JNIEXPORT jstring JNICALL
Java_com_solvavo_solvavo_config_NativeConfig_getReverbScheme(JNIEnv *env, jclass type) {
    return string_setting(env, "SOLVAVO_REVERB_SCHEME");
}

JNIEXPORT jboolean JNICALL
Java_com_solvavo_solvavo_config_NativeConfig_isReverbTlsEnabled(JNIEnv *env, jclass type) {
    const char *value = setting("SOLVAVO_REVERB_TLS");
    if (strcmp(value, "true") == 0) return JNI_TRUE;
    if (strcmp(value, "false") == 0) return JNI_FALSE;
    throw_unset(env, "SOLVAVO_REVERB_TLS");
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_solvavo_solvavo_screens_WorkerCallActivity_support(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_solvavo_solvavo_screens_WorkerIncomingCallActivity_support(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_solvavo_solvavo_screens_WorkerChatActivity_support(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_solvavo_solvavo_screens_CallHistoryActivity_callLogs(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}
