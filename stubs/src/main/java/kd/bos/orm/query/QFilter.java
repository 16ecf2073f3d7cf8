// Stand-in for the kd.bos platform: conditions on a query's properties, any of which holds.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        or(property, cp, value);
    }

    public QFilter or(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    /**
     * The properties this filter reads, which the stand-in's query walks.
     */
    public List<String> getProperties() {
        return conditions.stream().map(condition -> (String) condition[0]).toList();
    }

    /**
     * Whether a condition holds, the values compared as text; valueOf reads a property of the row.
     */
    public boolean test(Function<String, Object> valueOf) {
        for (Object[] condition : conditions) {
            String text = Objects.toString(valueOf.apply((String) condition[0]), null);
            // An in value must be a Collection here, so an array fails this cast; the platform's
            // QFilter also accepts arrays for in.
            Collection<?> values = QCP.in.equals(condition[1]) ? (Collection<?>) condition[2] : Collections.singleton(condition[2]);
            if (values.stream().anyMatch(value -> Objects.equals(text, Objects.toString(value, null)))) {
                return true;
            }
        }
        return false;
    }
}
