package app.net;

/**
 * The cloud answered with something that is not JSON. The message is shown to the user.
 */
public class ApiException extends Exception {

    /**
     * The message should read well to a user, since it is shown as is.
     */
    public ApiException(String message) {
        super(message);
    }
}
