// Stand-in for the vendor's recognizer model: loads the graph and the endpointer settings (vad.config) that the serialized RecognizerConfig names.
package com.torsazo.be.speech.recognizer.jni;

import com.google.protobuf.nano.MessageNano;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import speech.RecognizerConfig;

public class RecognizerModel {
    /** Each sentence as {action code, syllable count, text, param JSON}, in graph order. */
    final List<String[]> sentences = new ArrayList<String[]>();
    final Properties vad = new Properties();

    public RecognizerModel(byte[] config, int length) {
        try {
            RecognizerConfig recConfig = MessageNano.mergeFrom(new RecognizerConfig(), config, 0, length);
            for (String line : Files.readAllLines(new File(recConfig.decoderResource.graphPath).toPath(), StandardCharsets.UTF_8)) {
                sentences.add(line.split("\t", 4));
            }
            File vadConfig = new File(recConfig.vadConfigPath);
            if (vadConfig.exists()) {
                InputStream in = new FileInputStream(vadConfig);
                try {
                    vad.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Can't load recognizer model", e);
        }
    }

    int setting(String key, int defaultValue) {
        return Integer.parseInt(vad.getProperty(key, String.valueOf(defaultValue)).trim());
    }

    public OnlineRecognizer createRecognizer() {
        return new OnlineRecognizer(this);
    }

    public void deleteRecognizer(OnlineRecognizer recognizer) {
        recognizer.CancelDecoding();
    }
}
