// Stand-in for the kd.bos platform: queries over the stored bills of an entity.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class QueryServiceHelper {

    /**
     * orderBys is ignored in this stub, so rows come in the order the bills were saved, whereas
     * the platform's query sorts by the given fields.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DataSet ds = new DataSet();
        ds.addAll(query(entityName, selectFields, filters, orderBys));
        return ds;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * One row per bill and per combination of the rows of the entries that the fields or filters
     * name, kept when every filter holds, with one property per selected field.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String> fields = Arrays.asList(selectFields.split(","));
        List<String> paths = new ArrayList<>(fields);
        Arrays.stream(filters).forEach(filter -> paths.addAll(filter.getProperties()));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject bill : OperationServiceHelper.STORE.getOrDefault(entityName, Map.of()).values()) {
            List<Map<String, DynamicObject>> combos = List.of(new HashMap<>());
            for (String entry : paths.stream().map(path -> path.split("\\.")[0]).distinct().toList()) {
                if (bill.get(entry) instanceof DynamicObjectCollection rows) {
                    List<Map<String, DynamicObject>> next = new ArrayList<>();
                    for (Map<String, DynamicObject> combo : combos) {
                        for (DynamicObject row : rows.isEmpty() ? Collections.singletonList((DynamicObject) null) : rows) {
                            Map<String, DynamicObject> copy = new HashMap<>(combo);
                            copy.put(entry, row);
                            next.add(copy);
                        }
                    }
                    combos = next;
                }
            }
            for (Map<String, DynamicObject> combo : combos) {
                Function<String, Object> valueOf = path -> read(bill, combo, path.split("\\."));
                if (Arrays.stream(filters).allMatch(filter -> filter.test(valueOf))) {
                    DynamicObject row = new DynamicObject();
                    fields.forEach(field -> row.set(field, valueOf.apply(field)));
                    result.add(row);
                }
            }
        }
        return result;
    }

    /**
     * Walks a dotted path from the bill, or from the chosen row of the entry it starts with; x.id of
     * a reference set as x_id reads that value, and 0 when neither is set.
     */
    private static Object read(DynamicObject bill, Map<String, DynamicObject> combo, String[] parts) {
        int i = combo.containsKey(parts[0]) ? 1 : 0;
        DynamicObject obj = i == 1 ? combo.get(parts[0]) : bill;
        for (; obj != null && i < parts.length - 1; i++) {
            Object next = obj.get(parts[i]);
            if (next == null && i == parts.length - 2 && "id".equals(parts[i + 1])) {
                return Objects.requireNonNullElse(obj.get(parts[i] + "_id"), 0L);
            }
            obj = next instanceof DynamicObject ? (DynamicObject) next : null;
        }
        return obj == null ? null : obj.get(parts[i]);
    }
}
