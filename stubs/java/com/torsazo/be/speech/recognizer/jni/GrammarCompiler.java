// Stand-in for the vendor's grammar compiler: fills the model's sentence templates (grammar.fst) with the slot phrases and writes the sentences, with their syllable counts, as the graph.
package com.torsazo.be.speech.recognizer.jni;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GrammarCompiler {
    private static final Pattern SLOT = Pattern.compile("\\$([A-Z_]+)");
    private static final Pattern TOKEN = Pattern.compile("[\\p{IsHan}\\p{Nd}]|([a-zA-Z]+)");
    private static final Pattern VOWELS = Pattern.compile("[aeiouyAEIOUY]+");
    private final JSONObject params;
    private int vlogLevel = 0;

    public GrammarCompiler(String params) {
        this.params = JSONObject.parseObject(params);
    }

    public void SetVlogLevel(int level) {
        vlogLevel = level;
    }

    /**
     * A template line reads "model type TAB action code TAB sentence with one $SLOT TAB param JSON",
     * where a "$" value in the JSON takes the phrase. Fails when no sentence comes out.
     */
    public boolean Compile(CommandsMap commands, String resourceParams) {
        JSONObject resources = JSONObject.parseObject(resourceParams);
        List<String> graph = new ArrayList<String>();
        Set<String> words = new LinkedHashSet<String>();
        try {
            for (String line : Files.readAllLines(new File(resources.getString("grammar")).toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t");
                if (line.startsWith("#") || fields.length < 4 || !fields[0].equals(resources.getString("modelType"))) {
                    continue;
                }
                Matcher slot = SLOT.matcher(fields[2]);
                String[] phrases = slot.find() ? commands.get(NonTerminalCode.valueOf(slot.group(1))) : null;
                for (String phrase : phrases == null ? new String[0] : phrases) {
                    String sentence = fields[2].replace(slot.group(), phrase);
                    JSONObject param = JSONObject.parseObject(fields[3]);
                    for (Map.Entry<String, Object> entry : param.entrySet()) {
                        if ("$".equals(entry.getValue())) {
                            entry.setValue(phrase);
                        }
                    }
                    graph.add(fields[1] + "\t" + syllables(sentence) + "\t" + sentence + "\t" + param.toJSONString());
                    words.add(phrase);
                }
            }
            if (vlogLevel > 0) {
                System.out.println("GrammarCompiler " + resources.getString("modelType") + ": " + graph.size() + " sentences, model " + params.getString("model"));
            }
            if (graph.isEmpty()) {
                return false;
            }
            Files.write(new File(resources.getString("hclg")).toPath(), graph, StandardCharsets.UTF_8);
            Files.write(new File(resources.getString("words")).toPath(), words, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The pronunciation's length: one syllable per Chinese character or digit, and one per vowel
     * group (at least one) in each Latin word.
     */
    static int syllables(String text) {
        int count = 0;
        Matcher token = TOKEN.matcher(text);
        while (token.find()) {
            int groups = 0;
            if (token.group(1) != null) {
                Matcher vowels = VOWELS.matcher(token.group(1));
                while (vowels.find()) {
                    groups++;
                }
            }
            count += Math.max(1, groups);
        }
        return count;
    }
}
