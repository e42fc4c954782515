/*
 * Callback reporting a ChatMessage with a boxed success flag, which may be null.
 */
package app.callback;

import app.model.ChatMessage;

public interface StatusCallback {
    void onStatus(ChatMessage message, Boolean success);
}
