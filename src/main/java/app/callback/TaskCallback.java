/*
 * Callback with three hooks: start, failure without detail, and success carrying the result
 * string.
 */
package app.callback;

public interface TaskCallback {
    void onStart();
    void onFailure();
    void onSuccess(String result);
}
