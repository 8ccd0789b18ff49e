/* Stand-in for the vendor's native offline recognizer library: the engine stand-in runs in Java (com.torsazo.be.speech.recognizer.jni), so loading this only reports the JNI version it needs. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
