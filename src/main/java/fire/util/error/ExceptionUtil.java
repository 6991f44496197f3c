/*
 * Returns the most detailed text available for a throwable by comparing the lengths of its
 * message, its toString text and its printed stack trace.
 */
package fire.util.error;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    public static String getMessageToDisplay(Throwable ex) {

        String message;
        StackTraceElement[] stackTrace;
        String exString = ex.toString();
        stackTrace = ex.getStackTrace();
        StringWriter outError = new StringWriter();
        ex.printStackTrace(new PrintWriter(outError));
        String printedStackTrace = outError.toString();
        message = ex.getMessage();
        // A null message falls back to toString, and toString also wins when it is longer; the
        // printed stack trace begins with that same toString text, so it replaces the message
        // whenever it is longer.
        if (message == null) {
            message = exString;
        }else if (exString.length() > message.length()) {
            message = exString;
        }
        if (message == null) message = "";
        if (message.length() < printedStackTrace.length()) message = printedStackTrace;
        return message;
    }
}
