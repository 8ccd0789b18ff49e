/* Stand-in for the vendor's native DNN VAD library: its settings are read in Java (speech.DnnVadConfig), so loading this only reports the JNI version it needs. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
