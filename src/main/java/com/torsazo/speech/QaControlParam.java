package com.torsazo.speech;

import java.io.Serializable;

/**
 * Control data for the QA search, sent as "qa_control_param" with its data and type.
 */
public class QaControlParam implements Serializable {
    /**
     * No serialVersionUID is declared, so any change to the fields changes the computed one.
     */
    public String data;
    public String type;
}
