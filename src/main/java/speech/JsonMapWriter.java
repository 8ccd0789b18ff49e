/*
 * Serializes a map to JSON text through android.util.JsonWriter, recursing into nested maps and
 * lists. toJson wraps writeJson with a StringWriter, and writeMap, writeList and writeValue call
 * each other according to each value's type. One shared, stateless instance is exposed, and the
 * constructor is private.
 */
package speech;

import android.support.annotation.NonNull;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class JsonMapWriter {

    public static final JsonMapWriter instance = new JsonMapWriter();

    private JsonMapWriter() {
    }

    /**
     * Converts a map to json; values that are not numbers, booleans, lists or maps
     * are written using String.valueOf.
     */
    public String toJson(@NonNull Map<?, ?> map) throws IOException {
        StringWriter out = new StringWriter();
        writeJson(map, out);
        return out.toString();
    }

    /**
     * Closes the JsonWriter, and with it the given Writer, even when writing fails; a null map is
     * rejected before anything is written.
     */
    void writeJson(Map<?, ?> map, Writer out) throws IOException {
        if (map == null) {
            throw new IllegalArgumentException("map == null");
        }
        JsonWriter writer = new JsonWriter(out);
        try {
            writeMap(map, writer);
        } finally {
            writer.close();
        }
    }

    private void writeMap(Map<?, ?> map, JsonWriter writer) throws IOException {
        writer.beginObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are stringified, so a null key becomes "null" and an Integer key 3 becomes "3".
            writer.name(String.valueOf(entry.getKey()));
            writeValue(entry.getValue(), writer);
        }
        writer.endObject();
    }

    private void writeList(List<?> list, JsonWriter writer) throws IOException {
        writer.beginArray();
        for (Object o : list) {
            writeValue(o, writer);
        }
        writer.endArray();
    }

    private void writeValue(Object v, JsonWriter writer) throws IOException {
        if (v == null) {
            writer.nullValue();
        } else if (v instanceof Number) {
            writer.value((Number) v);
        } else if (v instanceof Boolean) {
            // Unboxes so that the primitive boolean overload is chosen, which writes a bare true
            // or false.
            writer.value((boolean) (Boolean) v);
        } else if (v instanceof List) {
            writeList((List<?>) v, writer);
        } else if (v instanceof Map) {
            writeMap((Map<?, ?>) v, writer);
        } else {
            writer.value(String.valueOf(v));
        }
    }
}
