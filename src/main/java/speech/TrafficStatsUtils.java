/*
 * Tags the calling thread's network traffic for Android traffic statistics. setThreadTag logs when
 * it replaces a different non-zero tag but sets the new one regardless, and clearThreadTag removes
 * the tag.
 */
package speech;

import android.net.TrafficStats;

public class TrafficStatsUtils {
    public static void setThreadTag(int tag) {
        int old = TrafficStats.getThreadStatsTag();
        if (old != 0 && old != tag) {
            Logger.logFormat("TrafficStatUtils", "tag [%d] already exist when set tag [%d]", old, tag);
        }
        TrafficStats.setThreadStatsTag(tag);
    }

    public static void clearThreadTag() {
        TrafficStats.clearThreadStatsTag();
    }
}
