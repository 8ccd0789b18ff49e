// Stand-in for the vendor's SWIG glue of the offline recognizer, kept in Java: the StrVector calls, each vector held under its handle.
package com.torsazo.be.speech.recognizer.jni;

import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class recognizerJNI {
    private static final Map<Long, Vector<String>> vectors = new ConcurrentHashMap<Long, Vector<String>>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private static long put(Vector<String> vector) {
        long handle = nextHandle.getAndIncrement();
        vectors.put(handle, vector);
        return handle;
    }

    public static long new_StrVector__SWIG_0() {
        return put(new Vector<String>());
    }

    public static long new_StrVector__SWIG_1(long n) {
        return put(new Vector<String>(Collections.nCopies((int) n, "")));
    }

    public static void delete_StrVector(long handle) {
        vectors.remove(handle);
    }

    public static long StrVector_size(long handle, StrVector self) {
        return vectors.get(handle).size();
    }

    public static long StrVector_capacity(long handle, StrVector self) {
        return vectors.get(handle).capacity();
    }

    public static void StrVector_reserve(long handle, StrVector self, long n) {
        vectors.get(handle).ensureCapacity((int) n);
    }

    public static boolean StrVector_isEmpty(long handle, StrVector self) {
        return vectors.get(handle).isEmpty();
    }

    public static void StrVector_clear(long handle, StrVector self) {
        vectors.get(handle).clear();
    }

    public static void StrVector_add(long handle, StrVector self, String x) {
        vectors.get(handle).add(x);
    }

    public static String StrVector_get(long handle, StrVector self, int i) {
        return vectors.get(handle).get(i);
    }

    public static void StrVector_set(long handle, StrVector self, int i, String val) {
        vectors.get(handle).set(i, val);
    }
}
