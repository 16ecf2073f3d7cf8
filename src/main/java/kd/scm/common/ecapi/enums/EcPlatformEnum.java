/*
 * Each platform constant carries a fixed lowercase code, which getVal returns; the test and the
 * example store ECPLATFORM_JD's code as a return request's platform.
 */
package kd.scm.common.ecapi.enums;

/**
 * E-commerce platforms, by the code stored in a bill's platform.
 */
public enum EcPlatformEnum {
    ECPLATFORM_JD("jd"),
    ECPLATFORM_JDPRO("jdpro"),
    ECPLATFORM_SUNING("suning"),
    ECPLATFORM_DL("dl"),
    ECPLATFORM_XY("xy"),
    ECPLATFORM_CG("cg");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
