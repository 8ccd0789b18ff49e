/*
 * Voice activity detection choices: SNR-based or DNN-based.
 */
package com.torsazo.speech;

import com.torsazo.speech.annotation.BasicApi;

@BasicApi
public enum VadType {
    SnrVad,
    DNNBasedVad,
}
