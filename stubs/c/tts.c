/* Stand-in for the vendor's native TTS engine (ttsJNI): speaks each character of the text as a short tone, 16-bit PCM. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI_FN(name) JNICALL Java_com_torsazo_be_speech_tts_jni_ttsJNI_##name

typedef struct {
    int ms_per_char;
} SynthesisSystem;

JNIEXPORT void JNI_FN(InitLogging)(JNIEnv *env, jclass cls, jstring argv0, jstring log_dir) {}
JNIEXPORT void JNI_FN(SetResourceProto)(JNIEnv *env, jclass cls, jstring file) {}
JNIEXPORT void JNI_FN(SetLogLevel)(JNIEnv *env, jclass cls, jint level) {}
JNIEXPORT void JNI_FN(SetMandarinSegmenterHmmDictPath)(JNIEnv *env, jclass cls, jstring path) {}
JNIEXPORT void JNI_FN(SetMandarinSegmenterUserDictPath)(JNIEnv *env, jclass cls, jstring path) {}
JNIEXPORT void JNI_FN(SetMandarinHTSModelPath)(JNIEnv *env, jclass cls, jstring path) {}
JNIEXPORT void JNI_FN(SetEnglishHTSModelPath)(JNIEnv *env, jclass cls, jstring path) {}
JNIEXPORT void JNI_FN(SetUseCrfModelForPosFlag)(JNIEnv *env, jclass cls, jboolean v) {}
JNIEXPORT void JNI_FN(SetUsePosModuleFlag)(JNIEnv *env, jclass cls, jboolean v) {}
JNIEXPORT void JNI_FN(SetLoadDartsFromFileFlag)(JNIEnv *env, jclass cls, jboolean v) {}

JNIEXPORT void JNI_FN(SetSpeedFlag)(JNIEnv *env, jclass cls, jdouble speed) {}

JNIEXPORT jlong JNI_FN(new_1SynthesisSystem)(JNIEnv *env, jclass cls) {
    SynthesisSystem *sys = malloc(sizeof(SynthesisSystem));
    sys->ms_per_char = 100;
    return (jlong)(intptr_t)sys;
}

JNIEXPORT void JNI_FN(delete_1SynthesisSystem)(JNIEnv *env, jclass cls, jlong pointer) {
    free((SynthesisSystem *)(intptr_t)pointer);
}

/* 0.1 s per character; white space is silence, any other character a tone
 * whose pitch follows its code. Returns 16-bit little-endian PCM at the given sample rate. */
JNIEXPORT jbyteArray JNI_FN(SynthesisSystem_1Synthesize)(JNIEnv *env, jclass cls, jlong pointer,
                                                       jobject object, jstring command, jint rate) {
    SynthesisSystem *sys = (SynthesisSystem *)(intptr_t)pointer;
    jsize n = (*env)->GetStringLength(env, command);
    const jchar *text = (*env)->GetStringChars(env, command, NULL);
    int per_char = rate * sys->ms_per_char / 1000;
    jsize total = n * per_char * 2;
    unsigned char *pcm = malloc(total > 0 ? total : 1);
    for (jsize i = 0; i < n; i++) {
        jchar c = text[i];
        int silent = c == ' ' || c == '\t' || c == '\n' || c == '\r';
        double freq = 200.0 + (c % 40) * 20.0;
        for (int k = 0; k < per_char; k++) {
            short s = silent ? 0 : (short)(8000 * sin(2 * M_PI * freq * k / rate));
            size_t at = ((size_t)i * per_char + k) * 2;
            pcm[at] = s & 0xff;
            pcm[at + 1] = (s >> 8) & 0xff;
        }
    }
    (*env)->ReleaseStringChars(env, command, text);
    jbyteArray out = (*env)->NewByteArray(env, total);
    (*env)->SetByteArrayRegion(env, out, 0, total, (const jbyte *)pcm);
    free(pcm);
    return out;
}
