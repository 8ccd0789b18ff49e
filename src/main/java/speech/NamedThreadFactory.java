package speech;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads "<name>-1", "<name>-2", ... and runs them at the given Android thread priority.
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * Starts at 1 so the first thread is "<name>-1"; atomic, so threads made at the same time get
     * distinct numbers.
     */
    private final AtomicInteger count = new AtomicInteger(1);
    private final String name;
    /**
     * An Android priority such as Process.THREAD_PRIORITY_BACKGROUND, not a Thread.setPriority
     * value from 1 to 10.
     */
    private final int priority;

    public NamedThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Set inside run, so it applies to the new thread rather than to the creator.
                Process.setThreadPriority(priority);
                r.run();
            }
        }, name + "-" + count.getAndIncrement());
    }
}
