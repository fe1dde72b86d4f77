/*
 * Checked exception with a message; LoginFragment treats a result of this type as rejected
 * credentials.
 */
package app.account;

public class AuthException extends Exception{

    public AuthException(String message) {
        super(message);
    }
}
