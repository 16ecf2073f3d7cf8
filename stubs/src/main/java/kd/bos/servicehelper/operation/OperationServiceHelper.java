// Stand-in for the kd.bos platform: the store of saved bills and the operations on them.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperationServiceHelper {
    /** The saved bills, by entity name and id. */
    public static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();
    /** The status each operation needs, and the one it leaves; null deletes the bill. */
    private static final Map<String, List<String>> STEPS = Map.of("submit", List.of("A", "B"), "audit", List.of("B", "C"),
            "unsubmit", List.of("B", "A"), "delete", Arrays.asList("A", null));
    private static final Log log = LogFactory.getLog(OperationServiceHelper.class.getName());
    private static long nextId = 100000;

    /**
     * The option is never read here, whereas the platform's operations act on its variables. Save
     * also runs no validation in this stub; it only assigns ids and a status and stores the bill.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        for (DynamicObject bill : bills) {
            if ("save".equals(operationKey)) {
                giveId(bill);
                bill.getEntries().forEach(rows -> rows.forEach(OperationServiceHelper::giveId));
                if (!StringUtils.isNotEmpty(bill.getString("billstatus"))) {
                    bill.set("billstatus", "A");
                }
                STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>()).put(bill.getLong("id"), bill);
            }
        }
        return executeOperate(operationKey, entityName, Arrays.stream(bills).map(bill -> bill.get("id")).toArray(), option);
    }

    /**
     * Runs the operation on each bill by itself: one that is missing or in the wrong status fails,
     * and the others go on. Other keys than the status steps succeed for each stored bill.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        Map<Long, DynamicObject> bills = STORE.getOrDefault(entityName, new HashMap<>());
        List<String> step = STEPS.get(operationKey);
        for (Object pk : pks) {
            Long id = Long.valueOf(String.valueOf(pk));
            DynamicObject bill = bills.get(id);
            if (bill == null) {
                result.fail(pk, "no such bill");
            } else if (step != null && !step.get(0).equals(bill.getString("billstatus"))) {
                result.fail(pk, operationKey + " needs status " + step.get(0) + ", not " + bill.getString("billstatus"));
            } else {
                if (step != null && step.get(1) == null) {
                    bills.remove(id);
                } else if (step != null) {
                    bill.set("billstatus", step.get(1));
                }
                result.succeed(pk);
            }
        }
        log.info(operationKey + " " + entityName + ": succeeded " + result.getSuccessPkIds() + ", failed " + result.getAllErrorOrValidateInfo());
        return result;
    }

    private static void giveId(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", nextId++);
        }
    }
}
