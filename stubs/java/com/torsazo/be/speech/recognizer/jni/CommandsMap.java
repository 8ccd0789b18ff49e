// Stand-in for the vendor's command map: the phrase list given to the grammar compiler for each slot.
package com.torsazo.be.speech.recognizer.jni;

import java.util.EnumMap;
import java.util.Map;

public class CommandsMap {
    private final Map<NonTerminalCode, String[]> commands = new EnumMap<NonTerminalCode, String[]>(NonTerminalCode.class);

    public void set(NonTerminalCode slot, StrVector phrases) {
        commands.put(slot, phrases.toArray());
    }

    String[] get(NonTerminalCode slot) {
        return commands.get(slot);
    }
}
