// Stand-in for the kd.bos platform: bill conversion by the rules under botp/ on the classpath.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ConvertServiceHelper {

    /**
     * Builds one new, unsaved target bill whose entry has a row per chosen source entry row, with
     * the fields the rule maps and the link to the source. No rule, bill or chosen row: it throws.
     */
    public static List<DynamicObject> push(String srcEntity, String targetEntity, Long srcBillId, List<Long> srcEntryIds,
            String targetEntryKey) throws IOException {
        // The platform's ConvertServiceHelper.push takes a PushArgs and returns a
        // ConvertOperationResult. This stub takes the ids directly, reads field mappings from
        // properties files and always builds exactly one target bill.
        Properties rule = new Properties();
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/botp/" + srcEntity + "-" + targetEntity + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("no conversion rule from " + srcEntity + " to " + targetEntity);
            }
            rule.load(in);
        }
        DynamicObject source = OperationServiceHelper.STORE.getOrDefault(srcEntity, Map.of()).get(srcBillId);
        if (source == null) {
            throw new IllegalArgumentException("no " + srcEntity + " " + srcBillId);
        }
        DynamicObject target = new DynamicObject();
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntryKey);
        source.getEntries().forEach(rows -> rows.stream().filter(row -> srcEntryIds.contains(row.getLong("id"))).forEach(row -> {
            DynamicObject targetRow = new DynamicObject();
            rule.forEach((targetField, sourceField) -> targetRow.set((String) targetField, row.get((String) sourceField)));
            targetRow.set("srcbillentity", srcEntity);
            targetRow.set("srcbillid", srcBillId);
            targetRow.set("srcbillentryid", row.get("id"));
            targetRows.add(targetRow);
        }));
        if (targetRows.isEmpty()) {
            throw new IllegalArgumentException("no chosen row of " + srcEntity + " " + srcBillId);
        }
        return List.of(target);
    }
}
