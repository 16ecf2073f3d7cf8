/*
 * Wraps the platform's conversion push in one call, so the bills it produces go straight to a
 * consumer that the caller supplies.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BOTPUtil {

    /**
     * Pushes the chosen entry rows of a source bill into new, unsaved target bills by the
     * conversion rule of the two entities, and hands those bills to the handler, which saves them.
     * A failed conversion throws.
     */
    public static void pushBill(String srcEntity, String targetEntity, Long srcBillId, List<Long> srcEntryIds,
            String targetEntryKey, Consumer<List<DynamicObject>> handler) throws IOException {
        // The handler runs only after push returns. If push throws, the exception reaches the
        // caller before the handler is called, so nothing gets saved.
        handler.accept(ConvertServiceHelper.push(srcEntity, targetEntity, srcBillId, srcEntryIds, targetEntryKey));
    }
}
