/*
 * Two one-letter codes, A and B, which getVal returns for storing in cfmstatus and for filtering
 * on it.
 */
package kd.scm.common.enums;

/**
 * Confirmation status of a return request, as stored in its cfmstatus.
 */
public enum ReturnStatusEnum {
    TO_BE_CONFIRM("A"),
    CONFIRMED("B");

    private final String val;

    ReturnStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
