// Stand-in for the vendor's grammar helpers: action code names and the compiler's parameters, serialized as JSON.
package com.torsazo.be.speech.recognizer.jni;

import com.alibaba.fastjson.JSONObject;

public class GrammarUtil {

    public static String GetActionCodeString(ActionCodeType code) {
        return code.name();
    }

    public static String SerializeCompilerParams(String dictPath, String g2pPath, String phonesPath,
                                                 String modelPath, String treePath, String w2pCachePath,
                                                 float warpFactor, int beamSize) {
        JSONObject params = new JSONObject();
        params.put("dict", dictPath);
        params.put("g2p", g2pPath);
        params.put("phones", phonesPath);
        params.put("model", modelPath);
        params.put("tree", treePath);
        params.put("w2pCache", w2pCachePath);
        params.put("warpFactor", warpFactor);
        params.put("beamSize", beamSize);
        return params.toJSONString();
    }

    public static String SerializeCompilerResourceParams(String hclgPath, String wordsPath, String baseWordsPath,
                                                         String grammarPath, String garbagePath, String w2pCachePath,
                                                         String precompiledPath, ModelType modelType) {
        JSONObject params = new JSONObject();
        params.put("hclg", hclgPath);
        params.put("words", wordsPath);
        params.put("baseWords", baseWordsPath);
        params.put("grammar", grammarPath);
        params.put("garbage", garbagePath);
        params.put("w2pCache", w2pCachePath);
        params.put("precompiled", precompiledPath);
        params.put("modelType", modelType.name());
        return params.toJSONString();
    }
}
