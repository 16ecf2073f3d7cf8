// Stand-in for the kd.bos platform: what an operation did to each bill.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public void succeed(Object pk) {
        successPkIds.add(pk);
    }

    public void fail(Object pk, String why) {
        errors.add(pk + ": " + why);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return errors.size() + " failed";
    }

    /**
     * Plain strings here, whereas the platform's OperationResult returns IOperateInfo objects.
     */
    public List<String> getAllErrorOrValidateInfo() {
        return errors;
    }
}
