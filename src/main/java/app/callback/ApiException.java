/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package app.callback;

public class ApiException extends Exception{
    private static final long serialVersionUID = -3888249827517322820L;
}
