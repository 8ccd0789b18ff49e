/* Stand-in for the vendor's native hotword library: module setup of the hotwordJNI SWIG wrapper. */
#include <jni.h>

static jclass module_class;
static jmethodID on_hotword_detected;

/* Looks up the Java method through which detections are reported, as the SWIG module does. */
JNIEXPORT void JNICALL
Java_com_torsazo_be_speech_hotword_jni_hotwordJNI_swig_1module_1init(JNIEnv *env, jclass cls)
{
    module_class = (jclass) (*env)->NewGlobalRef(env, cls);
    on_hotword_detected = (*env)->GetStaticMethodID(env, cls,
            "SwigDirector_HotwordEventInterface_OnHotwordDetected",
            "(Lcom/torsazo/be/speech/hotword/jni/HotwordEventInterface;I)V");
}
