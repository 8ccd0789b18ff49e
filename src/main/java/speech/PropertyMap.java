/*
 * Map from String keys to arbitrary values that delegates every operation to an insertion-ordered
 * LinkedHashMap, so iteration and JSON output follow the order entries were added.
 */
package speech;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PropertyMap implements Map {
    private final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * Declared on the raw Map type, so any key compiles; a non-String key fails at the cast with
     * ClassCastException.
     */
    @Override
    public Object put(Object key, Object value) {
        return putValue((String) key, value);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    /**
     * Typed entry point that put also routes through; returns the previous value for the key, or
     * null.
     */
    public Object putValue(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public void putAll(Map map) {
        this.map.putAll(map);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    /**
     * Compares by content against any Map, so a PropertyMap equals a plain HashMap with the same
     * entries; hashCode also delegates, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || map.equals(o);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
