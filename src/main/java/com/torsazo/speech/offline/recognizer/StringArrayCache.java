package com.torsazo.speech.offline.recognizer;

import java.io.Serializable;

/**
 * The list of names that OfflineModelManager keeps on disk between grammar rebuilds.
 */
public class StringArrayCache implements Serializable {
    /**
     * Kept fixed at 1, so adding fields still lets older cached files deserialize.
     */
    private static final long serialVersionUID = 1L;

    public String[] names;
}
