// Stand-in for the kd.bos platform: the comparisons of a filter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
