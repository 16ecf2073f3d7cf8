// Stand-in for the kd.bos platform: a bill, an entry row or a referenced object, held in memory.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        // A name that was never set gives null here, whereas the platform's DynamicObject throws
        // for a property its type does not define.
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection());
    }

    /**
     * The entries of this bill, which the stand-in's operations walk.
     */
    public List<DynamicObjectCollection> getEntries() {
        return values.values().stream().filter(DynamicObjectCollection.class::isInstance)
                .map(DynamicObjectCollection.class::cast).toList();
    }
}
