/*
 * Stand-in for the native RTMP library (libRTMPStream.so), which can't be had here.
 *
 * It implements the JNI methods of net.dortavo.rtmp.jni.RTMPStream (the RTMP writer) and of
 * net.dortavo.rtmp.jni.RTMPSource (the RTMP source behind the player) that the project calls.
 * The real library checks the license string in Create; that check stays in force: this stand-in
 * refuses every license with N_LICENSE_INVALID. No session exists after a refused Create, so every
 * later call answers that there is none, and the stand-in never calls back into Java.
 */
#include <jni.h>

/* codes from net.lanvarel.teldaVan.streamer.nanoResults */
#define N_NOT_INITIALIZED 1
#define N_LICENSE_INVALID 100
#define N_RTMP_SEEK_NOT_AVAILABLE 400
#define N_RTMP_PAUSE_NOT_AVAILABLE 402

/* RTMPStream */

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Create(JNIEnv *env, jobject self,
        jstring license, jstring logFile, jint logLevel, jboolean useLibLog, jint sendRtmp, jint recordMp4)
{
    return N_LICENSE_INVALID;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInit(JNIEnv *env, jobject self,
        jstring uri, jstring streamName, jboolean haveVideo, jint width, jint height, jint framerate,
        jint bitrate, jboolean haveAudio, jint sampleRate, jint audioBitrate, jint channels,
        jstring authUser, jstring authPass, jboolean sendRtmp, jboolean recordMp4, jstring mp4Path,
        jint mp4Width, jint mp4Height, jint mp4Framerate, jint mp4Bitrate)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Close(JNIEnv *env, jobject self)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Release(JNIEnv *env, jobject self)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_FlushBuffer(JNIEnv *env, jobject self)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutVideo(JNIEnv *env, jobject self,
        jbyteArray data, jint size, jlong timestampMs, jint keyFrame, jint bFrame)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutAudio(JNIEnv *env, jobject self,
        jbyteArray data, jint size, jlong timestampMs, jint sendRtmp, jint backupMp4)
{
    return N_NOT_INITIALIZED;
}

/* RTMPSource */

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Create(JNIEnv *env, jobject self,
        jstring license, jstring logFile, jint videoMode, jint audioMode)
{
    return N_LICENSE_INVALID;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_nInit(JNIEnv *env, jobject self,
        jstring uri, jstring streamName, jboolean haveVideo, jboolean haveAudio,
        jstring authUser, jstring authPass)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Close(JNIEnv *env, jobject self)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Release(JNIEnv *env, jobject self)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetTrackFormat(JNIEnv *env, jobject self,
        jint trackNum, jobject format, jobject mediaData)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Seek(JNIEnv *env, jobject self, jlong position)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_CanSeek(JNIEnv *env, jobject self)
{
    return N_RTMP_SEEK_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_CanPause(JNIEnv *env, jobject self)
{
    return N_RTMP_PAUSE_NOT_AVAILABLE;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_PauseTime(JNIEnv *env, jobject self, jlong position)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_UnpauseTime(JNIEnv *env, jobject self, jlong position)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jlong JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetDuration(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_ClearAVConfig(JNIEnv *env, jobject self)
{
    return N_NOT_INITIALIZED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetData(JNIEnv *env, jobject self,
        jint trackNum, jobject mediaData)
{
    return N_NOT_INITIALIZED;
}
