// Stand-in for the kd.bos platform: the link tracker over the stored bills.
package kd.bos.servicehelper.botp;

import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BFTrackerServiceHelper {

    /**
     * Whether a stored bill has an entry row pushed from that source bill.
     */
    public static boolean isPush(String entityName, Long billId) {
        return OperationServiceHelper.STORE.values().stream().flatMap(bills -> bills.values().stream())
                .flatMap(bill -> bill.getEntries().stream()).flatMap(rows -> rows.stream())
                .anyMatch(row -> entityName.equals(row.getString("srcbillentity")) && billId.equals(row.getLong("srcbillid")));
    }
}
