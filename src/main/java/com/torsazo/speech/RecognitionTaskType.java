package com.torsazo.speech;

/**
 * What a recognition task needs: ONLINE the online mode, OFFLINE and CONTACT the offline mode.
 */
public enum RecognitionTaskType {
    /**
     * Reordering these values changes each value's ordinal().
     */
    ONLINE,
    OFFLINE,
    CONTACT
}
