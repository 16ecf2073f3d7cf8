/*
 * Captures the output of printStackTrace, causes included, in a StringWriter and returns it as one
 * String.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * The exception's whole stack trace as text.
     */
    public static String getStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
