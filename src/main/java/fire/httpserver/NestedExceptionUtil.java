package fire.httpserver;

public class NestedExceptionUtil {
    // Rethrows the deepest wrapped Exception (up to two levels), otherwise the given one
    public static void handleNestedException(Exception ex) throws Exception {
      // Never returns normally. For A caused by B caused by C it throws C, for A caused by B it
      // throws B, and otherwise A.
      if (ex.getCause() != null) {
        Throwable cause = ex.getCause();
        if (cause.getCause() != null) {
          Throwable rootCause = cause.getCause();
          // If the second-level cause is an Error rather than an Exception, the first-level cause
          // is thrown instead.
          if (rootCause != null && rootCause instanceof Exception) {
            throw (Exception) rootCause;
          }
        }
        if (cause instanceof Exception) {
          throw (Exception) cause;
        }
      }
      throw ex;
    }
  }
