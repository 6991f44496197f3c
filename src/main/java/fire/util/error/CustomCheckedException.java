package fire.util.error;

/**
 * A checked exception with a message, so callers must catch or declare it.
 */
public class CustomCheckedException extends Exception {

    public CustomCheckedException(String message) {
        super(message);
    }
}
