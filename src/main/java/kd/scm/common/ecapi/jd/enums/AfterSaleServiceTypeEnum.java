/*
 * Each constant holds an int code (10, 20 or 30) that getVal returns. Callers turn it into text
 * with String.valueOf before they compare it.
 */
package kd.scm.common.ecapi.jd.enums;

/**
 * After-sale service types; a return request entry stores the number's text in its returntype.
 */
public enum AfterSaleServiceTypeEnum {
    JD_RETURN(10),
    RETURN(20),
    CG_RETURN(30);

    private final int val;

    AfterSaleServiceTypeEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
