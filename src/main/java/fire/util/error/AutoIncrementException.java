package fire.util.error;

/**
 * A checked exception, so callers must catch or declare it.
 */
public class AutoIncrementException extends Exception {

    // Constructor with a message
    public AutoIncrementException(String message) {
        super(message);
    }

    // Constructor with a message and a cause
    public AutoIncrementException(String message, Throwable cause) {
        // Keeps the underlying cause so its stack trace is printed with this one.
        super(message, cause);
    }
}
