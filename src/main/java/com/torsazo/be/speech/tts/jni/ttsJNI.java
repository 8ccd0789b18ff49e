/*
 * Declares the static native entry points of a speech-synthesis library. The global setters
 * configure logging, resource and model paths, segmenter dictionaries, feature flags and speaking
 * speed. The lifecycle calls create and delete a native SynthesisSystem that Java holds only as a
 * long handle.
 */
package com.torsazo.be.speech.tts.jni;

import speech.SynthesisSystem;

public class ttsJNI {

    public final static native void InitLogging(String argv0, String log_dir);
    public final static native void SetResourceProto(String file);

    public final static native void SetLogLevel(int level);
    public final static native void SetMandarinSegmenterHmmDictPath(String path);
    public final static native void SetMandarinSegmenterUserDictPath(String path);
    public final static native void SetMandarinHTSModelPath(String path);
    public final static native void SetEnglishHTSModelPath(String path);
    public final static native void SetUseCrfModelForPosFlag(boolean v);
    public final static native void SetUsePosModuleFlag(boolean v);
    public final static native void SetLoadDartsFromFileFlag(boolean v);
    public final static native void SetSpeedFlag(double speed);

    /**
     * Returns the handle that the delete and Synthesize calls take as their pointer argument.
     */
    public final static native long new_SynthesisSystem();
    public final static native void delete_SynthesisSystem(long pointer);
    /**
     * Runs a command string, with its length passed alongside, on the native system named by the
     * pointer, and returns the produced bytes; the Java wrapper object is passed too.
     */
    public final static native byte[] SynthesisSystem_Synthesize(long pointer, SynthesisSystem object,
                                                                       String command, int length);
}
