/*
 * Helpers for a logging component: log and error output tagged "LogSDK", a blank-text test, and a
 * ConcurrentHashMap whose put skips nulls. It also supplies an executor whose factory makes
 * numbered threads that lower themselves to background priority when they start.
 */
package com.torsazo.log.util;

import android.annotation.SuppressLint;
import android.os.Process;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import speech.Logger;

public final class Utils {

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static void log(final String format, final Object... args) {
        Logger.log("LogSDK", format, args);
    }

    public static void logError(final Throwable e, final String format, final Object... args) {
        // The message is formatted here, before the error call, so a format that does not match
        // its arguments throws at this point.
        Logger.error("LogSDK", String.format(format, args), e);
    }

    public static boolean isBlank(final CharSequence csq) {
        // isEmpty covers both null and "", and the trimmed length catches text made only of
        // whitespace; for example "  \t" gives 0 and so counts as blank.
        return TextUtils.isEmpty(csq) || TextUtils.getTrimmedLength(csq) == 0;
    }

    /**
     * put drops null keys or values silently and returns null instead of throwing, unlike a plain
     * ConcurrentHashMap.
     */
    public static class NullableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

        public NullableConcurrentHashMap() {
        }

        public NullableConcurrentHashMap(Map<? extends K, ? extends V> map) {
            super(map);
        }

        @Override
        public V put(K key, V value) {
            return null != key && null != value ? super.put(key, value) : null;
        }
    }

    public static class AnalyticsExecutor extends ThreadPoolExecutor {

        public AnalyticsExecutor() {
            // Core size is 1 and the maximum is 2, but the unbounded LinkedBlockingQueue never
            // fills, so ThreadPoolExecutor queues extra tasks instead of adding a second thread;
            // in practice tasks run one at a time.
            super(1, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new AnalyticsThreadFactory());
        }
    }

    public static class AnalyticsThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            return new AnalyticsThread(r);
        }
    }

    static class AnalyticsThread extends Thread {

        /**
         * Shared by all instances, so thread names run Analytics-1, Analytics-2 and so on across
         * every factory.
         */
        private static final AtomicInteger threadCount = new AtomicInteger(1);

        public AnalyticsThread(Runnable runnable) {
            super(runnable, "Analytics-" + threadCount.getAndIncrement());
        }

        @Override
        public void run() {
            // Set inside run so the priority applies to this new thread itself and not to the
            // thread that created it.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }
}
