/*
 * Stand-in for libvpaiscanner, the maker's native media-folder scanner that
 * com.pelvevan.vpailib.vpaiinterface.MediaDirScanner loads (not in the first commit).
 * Walks the folders it is given, keeps the files of the requested types (JPEG, audio, MP4)
 * that reach the minimum size, and reports each folder and file through
 * MediaDirScanner.postEventFromNative(msgType, reqSeqId, type, path).
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define DIR_STRING 1
#define FILE_STRING 2
#define IMAGE_JPEG_TYPE 1
#define AUDIO_TYPE 2
#define VIDEO_MP4_TYPE 4
#define MAX_DEPTH 32

static volatile long long g_min_size = 100 * 1024;
/* -1: nothing cancelled; 0: cancel whatever runs; n: cancel request n */
static volatile int g_cancel_seq = -1;

static int ends_with(const char *name, const char *ext) {
    size_t n = strlen(name), e = strlen(ext);
    return n > e && strcasecmp(name + n - e, ext) == 0;
}

static int media_type_of(const char *name) {
    if (ends_with(name, ".jpg") || ends_with(name, ".jpeg")) return IMAGE_JPEG_TYPE;
    if (ends_with(name, ".mp4")) return VIDEO_MP4_TYPE;
    if (ends_with(name, ".mp3") || ends_with(name, ".m4a") || ends_with(name, ".aac")
            || ends_with(name, ".wav") || ends_with(name, ".ogg") || ends_with(name, ".flac"))
        return AUDIO_TYPE;
    return 0;
}

static int cancelled(int seq) {
    return g_cancel_seq == 0 || g_cancel_seq == seq;
}

static void post(JNIEnv *env, jclass cls, jmethodID mid, int msg, int seq, int type, const char *path) {
    jstring s = (*env)->NewStringUTF(env, path);
    (*env)->CallStaticVoidMethod(env, cls, mid, msg, seq, type, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
}

static void scan(JNIEnv *env, jclass cls, jmethodID mid, const char *dir, int seq, int types, int depth) {
    if (depth > MAX_DEPTH || cancelled(seq)) return;
    DIR *d = opendir(dir);
    if (!d) return;
    int reported = 0;
    struct dirent *e;
    char path[4096];
    /* files first, so the folder event comes before its files */
    while ((e = readdir(d)) != NULL && !cancelled(seq)) {
        struct stat st;
        if (e->d_name[0] == '.') continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (lstat(path, &st) != 0 || !S_ISREG(st.st_mode)) continue;
        int type = media_type_of(e->d_name);
        if (!(type & types) || st.st_size < g_min_size) continue;
        if (!reported) {
            post(env, cls, mid, DIR_STRING, seq, types, dir);
            reported = 1;
        }
        post(env, cls, mid, FILE_STRING, seq, type, path);
    }
    rewinddir(d);
    while ((e = readdir(d)) != NULL && !cancelled(seq)) {
        struct stat st;
        if (e->d_name[0] == '.') continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (lstat(path, &st) == 0 && S_ISDIR(st.st_mode)) scan(env, cls, mid, path, seq, types, depth + 1);
    }
    closedir(d);
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_vpaiinterface_MediaDirScanner_nativeScanDir(
        JNIEnv *env, jclass cls, jobject users, jint seq, jint types) {
    g_cancel_seq = -1;
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(IIILjava/lang/String;)V");
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jclass userCls = (*env)->FindClass(env, "com/pelvevan/vpailib/vpaiinterface/MediaDirScanner$User");
    if (!mid || !listCls || !userCls) return;
    jmethodID size = (*env)->GetMethodID(env, listCls, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;");
    jmethodID name = (*env)->GetMethodID(env, userCls, "getUserName", "()Ljava/lang/String;");
    jint n = (*env)->CallIntMethod(env, users, size);
    for (jint i = 0; i < n && !cancelled(seq); i++) {
        jobject user = (*env)->CallObjectMethod(env, users, get, i);
        jstring js = user ? (jstring) (*env)->CallObjectMethod(env, user, name) : NULL;
        if (js) {
            const char *dir = (*env)->GetStringUTFChars(env, js, NULL);
            if (dir[0] != '\0') scan(env, cls, mid, dir, seq, types, 0);
            (*env)->ReleaseStringUTFChars(env, js, dir);
            (*env)->DeleteLocalRef(env, js);
        }
        if (user) (*env)->DeleteLocalRef(env, user);
    }
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_vpaiinterface_MediaDirScanner_nativeCancelScanDir(
        JNIEnv *env, jclass cls, jint seq) {
    g_cancel_seq = seq;
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_vpaiinterface_MediaDirScanner_nativeSetMinSize(
        JNIEnv *env, jclass cls, jint size) {
    g_min_size = size;
}
