/*
 * Turns an exception's full stack trace into a string that can go into a log line.
 */
package org.belnofen.widget.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {
    public static String errorMsg(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
